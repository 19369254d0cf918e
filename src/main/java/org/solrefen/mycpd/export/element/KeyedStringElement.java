/*
 * Base for elements that write a label and value pair. Subclasses extract the value, and write
 * passes it to writeLabelValue under key, skips null or empty values, then reports success.
 */
package org.solrefen.mycpd.export.element;

import org.solrefen.mycpd.data.export.ExportTask.Callback;
import org.solrefen.mycpd.export.pdf.writer.PdfWriter;
import org.solrefen.mycpd.rules.api.ReminderData;

import java.io.IOException;

public abstract class KeyedStringElement extends BaseElement {
    /**
     * Used as the label passed to writeLabelValue.
     */
    String key;

    public KeyedStringElement(String name, String key, PdfWriter writer) {
        super(name, writer);
        this.key = key;
    }

    public abstract String extractText(ReminderData reminderData);

    @Override
    public void write(PdfWriter writer,
                      ReminderData reminderData,
                      Callback callback) throws IOException {
        String value = extractText(reminderData);
        if (value != null && value.length() > 0) {
            writer.writeLabelValue(key, value);
        }
        callback.onSuccess(this, reminderData);

    }
}
