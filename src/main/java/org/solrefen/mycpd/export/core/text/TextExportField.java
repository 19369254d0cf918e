/*
 * Turns a CSV column task into a single text value: subclasses supply extractText, and writeColumn
 * writes that text as one field and reports the outcome through the callback.
 */
package org.solrefen.mycpd.export.core.text;

import java.io.IOException;

import org.solrefen.mycpd.data.export.ExportTask;
import org.solrefen.mycpd.data.export.csv.CsvColumnTask;
import org.solrefen.mycpd.data.export.csv.CsvWriter;
import org.solrefen.mycpd.rules.api.ReminderData;

public abstract class TextExportField extends CsvColumnTask {
	public abstract String extractText(ReminderData item);

	public TextExportField(String name, CsvWriter writer) {
		super(name, writer);
	}

	@Override
	public void writeColumn(CsvWriter writer, ReminderData item,
			ExportTask.Callback callback) {
        // Writes through the writer passed in here. A write IOException goes to onFailure instead
        // of being thrown.
        final String text = extractText(item);
        try {
        	writer.writeField(text);
			callback.onSuccess(this, item);
        } catch (IOException e) {
			callback.onFailure(this, item);
		}
	}
}
