/*
 * Base for export elements that write one keyed field to the PDF. Subclasses supply the text, and
 * write emits it through writeField under key, first adding addSpace(14) when indent is set, then
 * reports success.
 */
package org.solrefen.mycpd.export.element;

import org.solrefen.mycpd.data.export.ExportTask.Callback;
import org.solrefen.mycpd.export.pdf.writer.PdfWriter;
import org.solrefen.mycpd.rules.api.ReminderData;

import java.io.IOException;

public abstract class AttributedElement extends BaseElement {
    /**
     * Passed to writeField as its first argument.
     */
    String key;
    private final boolean indent;

    public AttributedElement(String name, String key, PdfWriter writer) {
        this(name, key, writer, false);
    }

    public AttributedElement(String name, String key, PdfWriter writer, boolean indent) {
        super(name, writer);
        this.key = key;
        this.indent = indent;
    }

    public abstract String extractText(ReminderData reminderData);

    @Override
    public void write(PdfWriter writer,
                      ReminderData reminderData,
                      Callback callback) throws IOException {
        String value = extractText(reminderData);
        // Null or empty text writes nothing, but callback.onSuccess is still called, so the export
        // moves on.
        if (value != null && value.length() > 0) {
            if (indent) {
                writer.addSpace(14);
            }
            writer.writeField(key, value);
        }
        callback.onSuccess(this, reminderData);
    }
}
