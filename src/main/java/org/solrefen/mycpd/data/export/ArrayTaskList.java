package org.solrefen.mycpd.data.export;

import java.util.ArrayList;
import java.util.List;

/** Returns the tasks that you added to it. */
public class ArrayTaskList implements TaskList {

	private List<ExportTask> tasks = new ArrayList<>();

	@Override
	public int size() {
		return tasks.size();
	}

	@Override
	public ExportTask get(int index) {
		return tasks.get(index);
	}

	@Override
	public void moveUp(ExportTask task) {
		int index = tasks.indexOf(task);
		// The first task stays where it is. Removing first shifts later items down, so reinserting
		// at index minus one puts the task one place earlier.
		if (index < 1) return;
		task = tasks.remove(index);
		if (task != null) {
			tasks.add(index - 1, task);
		}
	}

	@Override
	public List<ExportTask> getEnabledTasks() {
		List<ExportTask> enabled = new ArrayList<>();
		for (ExportTask task : tasks) {
			if (task.isEnabled()) {
				enabled.add(task);
			}
		}
		return enabled;
	}

	@Override
	public void moveDown(ExportTask task) {
		int index = tasks.indexOf(task);
		// The last task stays where it is. After the removal, index plus one puts the task after
		// its former next neighbour, so index 2 becomes 3.
		if (index < 0 || index >= tasks.size() - 1) return;
		task = tasks.remove(index);
		if (task != null) {
			tasks.add(index + 1, task);
		}
	}

	public void add(ExportTask task) {
		tasks.add(task);
	}
}
