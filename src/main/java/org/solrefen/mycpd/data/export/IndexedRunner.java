/*
 * Runs a list of export tasks against one record in order, stopping at the first failure. The
 * index field is the shared cursor: start resets it to -1 and each runNext advances it. A task's
 * success callback calls runNext, so the next task starts from within that callback. An
 * IOException from any task's export is reported as failure of the whole runner.
 */
package org.solrefen.mycpd.data.export;

import java.io.IOException;
import java.util.List;

import org.solrefen.mycpd.rules.api.ReminderData;

/** Runs all tasks for a single record, one after another. */
public class IndexedRunner implements AsyncStep {

	private final ReminderData record;
	private final List<ExportTask> tasks;
	private int index = -1;

	public IndexedRunner(ReminderData record, List<ExportTask> tasks) {
		this.record = record;
		this.tasks = tasks;
	}

	@Override
	public void start(final StepListener listener) {
		index = -1;
		try {
			runNext(listener);
		} catch (IOException e) {
			listener.onFailure(IndexedRunner.this);
		}
	}

	protected void runNext(final StepListener listener) throws IOException {
		index = index + 1;
		// With an empty task list, the first call reports success at once.
		if (index >= tasks.size()) {
			// Finished all tasks
			listener.onSuccess(IndexedRunner.this);
		} else {
			// Run task at index (put recursive call inside the callback)
			ExportTask task = tasks.get(index);
			task.export(record, new ExportTask.Callback() {
				@Override
				public void onSuccess(ExportTask task, ReminderData record) {
					try {
						runNext(listener);
					} catch (IOException e) {
						listener.onFailure(IndexedRunner.this);
					}
				}

				@Override
				public void onFailure(ExportTask task, ReminderData record) {
					listener.onFailure(IndexedRunner.this);
				}
			});

		}
	}

}
