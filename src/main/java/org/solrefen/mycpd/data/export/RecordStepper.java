/*
 * Walks every record in an item store in order, handing each to a RecordAction and moving on only
 * when the action reports success; the first failure ends the walk. Each step is posted to a
 * Handler made on the first runNext call, so it runs on the thread that started the walk as a
 * separate message rather than nested in the previous action's callback.
 */
package org.solrefen.mycpd.data.export;

import android.os.Handler;

import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.rules.api.ReminderData;

public class RecordStepper implements AsyncStep {
	private final ItemStore records;
	private final RecordAction exporter;
	private Handler handler;
	private int index = -1;

	public RecordStepper(ItemStore records, RecordAction action) {
		this.records = records;
		this.exporter = action;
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
				// An empty store reports success on the first posted step.
				if (index >= records.size()) {
					// Finished all records
					listener.onSuccess(RecordStepper.this);
				} else {
					// Process record at index (put recursive call inside the callback)
					ReminderData record = records.getItem(index);
					exporter.processRecord(record, new StepListener() {
						@Override
						public void onSuccess(AsyncStep step) {
							runNext(listener);
						}

						@Override
						public void onFailure(AsyncStep step) {
							listener.onFailure(RecordStepper.this);
						}
					});
				}
			}
		});
	}

	public interface RecordAction {
		void processRecord(ReminderData record, StepListener listener);
	}
}
