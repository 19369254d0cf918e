/*
 * Shows a list dialog of export choices for the activities given through setActivityList. Tapping
 * one builds only that exporter, in the export directory, and starts its async step behind a
 * progress dialog. If building fails with an IOException the exporter is null; that case and a
 * failed step both end in an "Export failed" toast. setRestricted must be called before the dialog
 * is created and setActivityList before a choice is tapped, since those are the points where the
 * fields are read.
 */
package org.solrefen.mycpd.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import org.solrefen.mycpd.data.export.AsyncStep;
import org.solrefen.mycpd.data.export.Exporter;
import org.solrefen.mycpd.data.export.csv.CsvExporter;
import org.solrefen.mycpd.export.pdf.ActivityPdfExporter;
import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.utils.AppUtils;

import java.io.File;
import java.io.IOException;

/**
 * Lets the user pick an export format for a list of activities, then runs that exporter, which
 * shares or shows the file it writes.
 */
public class ExportOptionsDialog extends DialogFragment {
    private ItemStore activities;
    private boolean restricted;

    public void setActivityList(ItemStore activities) {
        this.activities = activities;
    }

    /**
     * A restricted dialog leaves out the presentation.
     */
    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Activity is captured once, so the click listener and the step callbacks all use the
        // same one.
        final Activity activity = getActivity();
        // Only the chosen exporter is built: a PDF exporter opens its file as soon as it is made.
        String[] names = restricted ? new String[] {"Export as CSV", "Export as PDF"}
                : new String[] {"Export as CSV", "Export as PDF", "View as presentation"};
        // Positions in names map to which in create as 0 for CSV, 1 for PDF and 2 for
        // presentation. The restricted list drops only the last entry, so the first two positions
        // mean the same in both lists.
        return new AlertDialog.Builder(activity)
                .setTitle("Export activities")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        export(activity, create(activity, which));
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    private Exporter create(Activity activity, int which) {
        File directory = AppUtils.getExportDirectory();
        // The directory is created if needed; when it already exists, mkdirs just returns false.
        directory.mkdirs();
        try {
            // Any which other than 0 or 1 builds the presentation exporter, which only the
            // unrestricted list offers, at position 2.
            return which == 0 ? CsvExporter.create(activity, directory, activities)
                    : which == 1 ? ActivityPdfExporter.createPdfExporter(activity, directory, activities)
                    : ActivityPdfExporter.createPresentationExporter(activity, directory, activities);
        } catch (IOException e) {
            // A failed build returns null, and export reports that as a failed export instead of
            // the click throwing.
            return null;
        }
    }

    /**
     * The method is static and uses only the captured Activity, not the fragment's fields.
     */
    private static void export(final Activity activity, Exporter exporter) {
        if (exporter == null) {
            Toast.makeText(activity, "Export failed", Toast.LENGTH_LONG).show();
            return;
        }
        // The progress dialog is dismissed only in the two step callbacks, so it stays up until
        // the step reports success or failure.
        AppUtils.showProgressDialog(activity.getFragmentManager(), null, "Exporting...");
        exporter.createStep().start(new AsyncStep.StepListener() {
            @Override
            public void onSuccess(AsyncStep step) {
                AppUtils.dismissProgressDialog(activity.getFragmentManager());
            }

            @Override
            public void onFailure(AsyncStep step) {
                AppUtils.dismissProgressDialog(activity.getFragmentManager());
                Toast.makeText(activity, "Export failed", Toast.LENGTH_LONG).show();
            }
        });
    }
}
