/*
 * Base for elements whose extracted text becomes a section through writeSection. Null or empty
 * text writes nothing, and in both cases callback.onSuccess is called so the export continues.
 */
package org.solrefen.mycpd.export.element;

import org.solrefen.mycpd.data.export.ExportTask.Callback;
import org.solrefen.mycpd.export.pdf.writer.PdfWriter;
import org.solrefen.mycpd.rules.api.ReminderData;

import java.io.IOException;

public abstract class PlainStringElement extends BaseElement {

    public PlainStringElement(String name, PdfWriter writer) {
        super(name, writer);
    }

    public abstract String extractText(ReminderData reminderData);

    @Override
    public void write(PdfWriter writer, ReminderData reminderData,
                      Callback callback) throws IOException {
        String value = extractText(reminderData);
        if (value != null && value.length() > 0) {
            writer.writeSection(value);
        }
        callback.onSuccess(this, reminderData);
    }
}
