/*
 * Base for elements that write their extracted text as a heading through writeHeading, skipping
 * null or empty text and reporting success in both cases.
 */
package org.solrefen.mycpd.export.element;

import org.solrefen.mycpd.data.export.ExportTask.Callback;
import org.solrefen.mycpd.export.pdf.writer.PdfWriter;
import org.solrefen.mycpd.rules.api.ReminderData;

import java.io.IOException;

public abstract class StringElement extends BaseElement {

	public StringElement(String name, PdfWriter writer) {
		super(name, writer);
	}

	public abstract String extractText(ReminderData reminderData);

	@Override
	public void write(PdfWriter writer, ReminderData reminderData,
			Callback callback) throws IOException {
		String value = extractText(reminderData);
		if (value != null && value.length() > 0) {
			writer.writeHeading(value);
		}
		callback.onSuccess(this, reminderData);
	}
}
