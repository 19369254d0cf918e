/*
 * Writes one record by running each given export task on it in list order through a
 * SequentialRunner, so each task starts in its own posted message after the previous one succeeds.
 * Task callbacks and any IOException from export are turned into StepListener calls, and the outer
 * listener hears from the runner, not from this writer.
 */
package org.solrefen.mycpd.data.export;

import java.io.IOException;
import java.util.List;

import org.solrefen.mycpd.rules.api.ReminderData;

public class SequentialItemWriter implements AsyncStep {

	private final ReminderData record;
	private final List<ExportTask> tasks;

	public SequentialItemWriter(ReminderData record, List<ExportTask> tasks) {
		this.record = record;
		this.tasks = tasks;
	}

	@Override
	public void start(final StepListener listener) {
		SequentialRunner tasks = new SequentialRunner(this.tasks, new SequentialRunner.TaskCallback() {
			@Override
			public void runTask(SequentialRunner runner, ExportTask task, final StepListener taskListener) {
				try {
					task.export(record, new ExportTask.Callback() {
						@Override
						public void onSuccess(ExportTask task, ReminderData record) {
							taskListener.onSuccess(SequentialItemWriter.this);
						}

						@Override
						public void onFailure(ExportTask task, ReminderData record) {
							taskListener.onFailure(SequentialItemWriter.this);
						}
					});
				} catch (IOException e) {
					taskListener.onFailure(SequentialItemWriter.this);
				}
			}
		});
		tasks.start(listener);
	}
}
