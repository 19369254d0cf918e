package org.solrefen.mycpd.data.export;

/** Similar to Promise and Continuation, but for Java. */
public interface AsyncStep {
	/**
	 * Implementations report the outcome by calling one method on the listener.
	 */
	void start(StepListener listener);

	interface StepListener {
		public void onSuccess(AsyncStep step);
		public void onFailure(AsyncStep step);
	}
}
