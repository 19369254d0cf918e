/*
 * Steps through a task list one task at a time, leaving how each task is run to a TaskCallback
 * that must call the given listener once the task ends. Success advances the shared index and
 * posts the next step to a Handler made on first use, bound to the starting thread; failure stops
 * the run. An empty list reports success after one posted step.
 */
package org.solrefen.mycpd.data.export;

import android.os.Handler;

import java.util.List;

public class SequentialRunner implements AsyncStep {
	private final TaskCallback callback;
	private final List<ExportTask> tasks;
	private Handler handler;
	private int index = -1;

	public SequentialRunner(List<ExportTask> tasks, TaskCallback callback) {
		this.tasks = tasks;
		this.callback = callback;
	}

	@Override
	public void start(final StepListener listener) {
		index = -1;
		runNext(listener);
	}

	protected void runNext(final StepListener listener) {
		if (handler == null) {
			handler = new Handler();
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				index = index + 1;
				if (index >= tasks.size()) {
					// Finished all stages
					listener.onSuccess(SequentialRunner.this);
				} else {
					// Run stage at index (put recursive call inside the callback)
					ExportTask task = tasks.get(index);
					callback.runTask(SequentialRunner.this, task, new StepListener() {
						@Override
						public void onSuccess(AsyncStep step) {
							runNext(listener);
						}

						@Override
						public void onFailure(AsyncStep step) {
							listener.onFailure(SequentialRunner.this);
						}
					});
				}
			}
		});
	}

	public interface TaskCallback {
		void runTask(SequentialRunner runner, ExportTask task, StepListener listener);
	}
}
