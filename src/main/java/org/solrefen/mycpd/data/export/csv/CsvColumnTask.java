/*
 * Base for CSV column tasks: each instance keeps the writer given at construction, and its export
 * hands that writer, the record and the callback to the subclass's writeColumn.
 */
package org.solrefen.mycpd.data.export.csv;

import org.solrefen.mycpd.data.export.AbstractExportTask;
import org.solrefen.mycpd.data.export.ExportTask;
import org.solrefen.mycpd.rules.api.ReminderData;

public abstract class CsvColumnTask extends AbstractExportTask {
	private final CsvWriter csvWriter;

	public CsvColumnTask(String name, CsvWriter csvWriter) {
		super(name);

		this.csvWriter = csvWriter;
	}

	/** Writes this column's value for the record with the given writer. */
	public abstract void writeColumn(CsvWriter csvWriter, ReminderData record, ExportTask.Callback callback);

	@Override
	public void export(ReminderData record, Callback callback) {
		writeColumn(csvWriter, record, callback);
	}
}
