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
import org.solrefen.mycpd.data.export.ExporterFactory;
import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.utils.AppUtils;

import java.util.List;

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
        final Activity activity = getActivity();
        final List<Exporter> exporters = ExporterFactory.createExporters(activity, activities, restricted);
        String[] names = new String[exporters.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = exporters.get(i).getName();
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Export activities")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        export(activity, exporters.get(which));
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    private static void export(final Activity activity, Exporter exporter) {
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
