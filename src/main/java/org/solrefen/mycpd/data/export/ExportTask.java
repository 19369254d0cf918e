package org.solrefen.mycpd.data.export;

import java.io.IOException;

import org.solrefen.mycpd.rules.api.ReminderData;

/**
 * A single step of the export process for one record.
 */
public interface ExportTask {
	/** A user-friendly name of what this does. */
	public String getName();

	/**
	 * Do the export for a single record.
	 *
	 * @throws IOException if the record could not be exported.
	 */
	public void export(ReminderData record, Callback callback) throws IOException;

	/**
	 * Each export call should end in exactly one of these, because the runners wait for it before
	 * moving on.
	 */
	public interface Callback {
		public void onSuccess(ExportTask task, ReminderData record);
		public void onFailure(ExportTask task, ReminderData record);
	}

	/** An export task can be disabled if it should be skipped. */
	void setEnabled(boolean enabled);

	/**
	 * Runners built from getEnabledTasks skip a task that reports false here.
	 */
	boolean isEnabled();
}
