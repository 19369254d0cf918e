/*
 * Builds the list of exporters offered for the store's records, all writing into the app's export
 * directory. The CSV exporter is always first. The PDF exporter follows when its creation does not
 * throw. The presentation exporter is added only when not restricted and its creation succeeds, so
 * the list holds one to three entries.
 */
package org.solrefen.mycpd.data.export;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.data.export.csv.CsvExporter;
import org.solrefen.mycpd.export.pdf.ActivityPdfExporter;
import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.utils.AppUtils;

/** Creates all the exporter objects, one for each export format. */
public class ExporterFactory {
	public static List<Exporter> createExporters(Context context, ItemStore reminders, boolean restricted) {
		List<Exporter> exporters = new ArrayList<>();

		File directory = AppUtils.getExportDirectory();
		directory.mkdirs();
		Exporter exporter = CsvExporter.create(context, directory, reminders);
		exporters.add(exporter);

		try {
			exporter = ActivityPdfExporter.createPdfExporter(context, directory, reminders);
			exporters.add(exporter);
		} catch (IOException e) {}

		if (!restricted) {
			try {
				exporter = ActivityPdfExporter.createPresentationExporter(context, directory, reminders);
				exporters.add(exporter);
			} catch (IOException e) {}
		}

		return exporters;
	}
}
