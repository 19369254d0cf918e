package org.solrefen.mycpd.data.export;

/** A basic implementation of an ExportTask that covers some common scenarios. */
public abstract class AbstractExportTask implements ExportTask {
	private final String name;
	private boolean enabled;

	/**
	 * Tasks start enabled. The name is what the CSV header row writes for this task.
	 */
	public AbstractExportTask(String name) {
		this.name = name;
		this.enabled = true;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}
}
