/*
 * Base for elements that write a list of string pairs. Subclasses extract the pairs, and write
 * hands a non-empty list to writeWebLinks, skips null or empty lists, and reports success either
 * way.
 */
package org.solrefen.mycpd.export.element;

import android.util.Pair;

import org.solrefen.mycpd.data.export.ExportTask.Callback;
import org.solrefen.mycpd.export.pdf.writer.PdfWriter;
import org.solrefen.mycpd.rules.api.ReminderData;

import java.io.IOException;
import java.util.List;

public abstract class PairListElement extends BaseElement {

	public PairListElement(String name, PdfWriter writer) {
		super(name, writer);
	}

	public abstract List<Pair<String, String>> extractPairs(ReminderData reminderData);

	@Override
	public void write(PdfWriter writer, ReminderData reminderData,
			Callback callback) throws IOException {
		List<Pair<String, String>> value = extractPairs(reminderData);
		if (value != null && value.size() > 0) {
			writer.writeWebLinks(value);
		}
		callback.onSuccess(this, reminderData);
	}

}
