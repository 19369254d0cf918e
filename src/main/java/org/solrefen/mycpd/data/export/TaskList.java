package org.solrefen.mycpd.data.export;

import java.util.List;

/** An ordered list of export tasks that can be reordered. */
public interface TaskList {
	public int size();

	public ExportTask get(int index);

	/**
	 * Return the tasks that are enabled, in their current order.
	 */
	public List<ExportTask> getEnabledTasks();

	/**
	 * Moves the task one place earlier, and moveDown moves it one place later.
	 */
	public void moveUp(ExportTask task);

	public void moveDown(ExportTask task);
}
