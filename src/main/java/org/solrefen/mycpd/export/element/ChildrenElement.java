/*
 * Writes an images section for the Documents returned by getImages. It writes a header, then
 * writes each image's bytes under its description as they arrive asynchronously, and once all have
 * arrived it writes a gap and reports success.
 */
package org.solrefen.mycpd.export.element;

import org.solrefen.mycpd.data.export.ExportTask.Callback;
import org.solrefen.mycpd.export.pdf.writer.PdfWriter;
import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.ReminderData;

import java.io.IOException;

public class ChildrenElement extends BaseElement {
	/**
	 * Counts images that have arrived; it is reset at the start of each write so the element can
	 * be reused.
	 */
	private int completed;

	public ChildrenElement(String name, PdfWriter writer) {
		super(name, writer);
	}

	@Override
	public void write(final PdfWriter writer,
			final ReminderData reminderData,
			final Callback callback) throws IOException {
        completed = 0;

		Document[] rules = reminderData.getImages();
		final int total = rules.length;

		// With no images, no header is written and success is reported at once.
		if (rules.length == 0) {
			// no images
			callback.onSuccess(this, reminderData);
			return;
		}

		writer.writeImagesHeader();
        for (final Document rule : rules) {
            final String path = rule.getDescription();

            rule.readBytes(new Document.ByteCallback() {
                @Override
                public void onFailed() {
                    // Each failed read calls onFailure. Because that image never counts as
                    // completed, completed cannot reach total and the success branch is not
                    // reached.
                    callback.onFailure(ChildrenElement.this, reminderData);
                }

                @Override
                public void onBytes(byte[] bytes) {
                    try {
                        // A write error is ignored, and the image still counts as completed.
                        writer.writeImage(path, bytes);
                    } catch (IOException ignored) {
                    }
                    completed++;

                    // Success fires when the last expected callback increments completed; with 3
                    // images, that happens at the third onBytes.
                    if (total == completed) {
                        try {
                            writer.writeGap();
                        } catch (IOException ignored) {
                        }
                        callback.onSuccess(ChildrenElement.this, reminderData);
                        System.gc();
                    }
                }
            });
        }
	}
}
