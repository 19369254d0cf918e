/*
 * Common base for PDF export elements. It keeps the PdfWriter given at construction and turns each
 * export call into a call to write with that writer; every subclass implements write and reports
 * back to the callback.
 */
package org.solrefen.mycpd.export.element;

import org.solrefen.mycpd.data.export.AbstractExportTask;
import org.solrefen.mycpd.data.export.ExportTask.Callback;
import org.solrefen.mycpd.export.pdf.writer.PdfWriter;
import org.solrefen.mycpd.rules.api.ReminderData;

import java.io.IOException;

public abstract class BaseElement extends AbstractExportTask {
	private final PdfWriter writer;

	public BaseElement(String name, PdfWriter writer) {
		super(name);
		this.writer = writer;
	}

	@Override
	public void export(ReminderData reminderData, Callback callback)
			throws IOException {
		write(writer, reminderData, callback);
	}

    public abstract void write(PdfWriter writer, ReminderData reminderData, Callback callback) throws IOException;

}
