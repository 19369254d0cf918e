/*
 * Base for elements that pass an array of extracted strings to writeVoiceMemos. A null or empty
 * array writes nothing, and success is reported in both cases.
 */
package org.solrefen.mycpd.export.element;

import org.solrefen.mycpd.data.export.ExportTask.Callback;
import org.solrefen.mycpd.export.pdf.writer.PdfWriter;
import org.solrefen.mycpd.rules.api.ReminderData;

import java.io.IOException;

public abstract class StringArrayElement extends BaseElement {

	public StringArrayElement(String name, PdfWriter writer) {
		super(name, writer);
	}

	@Override
	public void write(PdfWriter writer, ReminderData reminderData,
			Callback callback) throws IOException {
		String[] value = extractTexts(reminderData);
		if (value != null && value.length > 0) {
			writer.writeVoiceMemos(value);
		}
		callback.onSuccess(this, reminderData);

	}

    public abstract String[] extractTexts(ReminderData reminderData);

}
