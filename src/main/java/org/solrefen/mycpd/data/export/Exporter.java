package org.solrefen.mycpd.data.export;

/**
 * An exporter produces one export format. Each export is separate to the others.
 */
public interface Exporter {
	/** Get the name of the export type. */
	public String getName();

	/** A list of export tasks; this allows for reordering. */
	public TaskList getTaskList();

	/**
	 * Create a new step that will, when started, take all the records and
	 * turn them into a file.
	 */
	public AsyncStep createStep();
}
