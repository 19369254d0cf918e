/*
 * Deletes the CPD activities that match a filter built by an embedded FilterFragment. Tapping the
 * footer button starts an ActivityLoader for that filter. Its listener drives the flow: a progress
 * dialog while loading, a confirmation dialog once the list is ready, an analytics event per item,
 * and a summary dialog when finished. Progress dialogs are shown in, and looked up from, the
 * parent fragment's child fragment manager under the tag "FilterFragment". The FilterFragment
 * itself sits in this fragment's own child manager, so the two tags do not clash.
 */
package org.solrefen.mycpd.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.ActivityLoader;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.export.ExportOptionsDialog;
import org.solrefen.mycpd.myactivities.FilterFragment;

import java.util.List;

public class DeleteCpdFragment extends Fragment {
    /**
     * Set in onViewCreated before the delete button gets its listener, so it is non-null whenever
     * startDeletion runs from a click.
     */
    FilterFragment filterFragment;

    public static DeleteCpdFragment newInstance() {
        DeleteCpdFragment fragment = new DeleteCpdFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_delete_cpd, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        filterFragment = getFilterFragment();
        Button startDeleteButton = (Button) view.findViewById(R.id.footer_button);
        startDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDeletion();
            }
        });
    }

    /**
     * Builds the filter at tap time, so the current filter settings are used. The loader reports
     * back only through the listener below.
     */
    public void startDeletion() {
        ActivityLoader
                .forFilter(getActivity(), filterFragment.buildFilter(),
                        new ActivityLoader.LoaderListener() {
                            // Both onNext and onPrepare go through deleteActivities. Despite the
                            // name, that method only replaces the progress dialog.
                            @Override
                            public void onNext(ActivityLoader loader) {
                                deleteActivities();
                            }

                            @Override
                            public void onItemChanged(ActivityLoader loader, ReminderData item, int index, int numPages) {
                                // One analytics event is sent for each item the loader reports as
                                // changed.
                                Analytics.DeleteActivityEvent event = new Analytics.DeleteActivityEvent(getActivity(), item);
                                event.send();
                            }

                            @Override
                            public void onPrepare(ActivityLoader loader) {
                                deleteActivities();
                            }

                            // The progress dialog is closed before choosing a path. An empty
                            // result only shows a toast, and the loader is never resumed.
                            @Override
                            public void onListReady(ActivityLoader loader) {
                                dismissProgressDialog();

                                int activityCount = loader.getActivityList().size();

                                if (activityCount > 0) {
                                    confirmDelete(loader);
                                } else {
                                    Toast.makeText(getActivity(), "No activities found", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFinished(ActivityLoader loader, int totalItems, List<ReminderData> error) {
                                dismissProgressDialog();
                                // Items listed in the third argument are counted as failures. For
                                // example, 10 total with 2 listed reports 8 deleted.
                                int deletedItems = totalItems - error.size();
                                showDeletedCount(deletedItems);
                            }
                        }
                )
                .start();
    }

    /**
     * Only the negative button calls loader.resume(). Cancel does nothing, and Export opens the
     * export dialog without resuming. Deletion therefore continues only after an explicit "Delete
     * without exporting".
     */
    private void confirmDelete(final ActivityLoader loader) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle("Delete activities");
        alertBuilder.setMessage("This cannot be undone\n\nWe recommend you export these activities before permanently deleting them.");

        alertBuilder.setNegativeButton("Delete without exporting", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loader.resume();
            }
        });

        alertBuilder.setNeutralButton("Cancel", null);

        alertBuilder.setPositiveButton("Export activities", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExportOptionsDialog exportOptionsDialog = new ExportOptionsDialog();
                // The export dialog receives the exact list the loader found, so the user exports
                // the same activities that would be deleted.
                exportOptionsDialog.setRestricted(true);
                exportOptionsDialog.setActivityList(loader.getActivityList());
                exportOptionsDialog.show(getActivity().getSupportFragmentManager(), "ExportOptionsDialog");
            }
        });

        alertBuilder.show();
    }

    private void showDeletedCount(int count) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle("Complete");
        // The count is passed twice: once to pick the plural form, and once as the format argument
        // inserted into the string.
        alertBuilder.setMessage(getResources().getQuantityString(R.plurals.deleted_activities, count, count));
        alertBuilder.setNeutralButton("OK", null);
        alertBuilder.show();
    }

    /**
     * Any existing progress dialog is dismissed first, so repeated onPrepare/onNext calls leave at
     * most one under the tag. getParentFragment() must be non-null, so this fragment has to be
     * hosted as a child fragment.
     */
    private void deleteActivities() {
        dismissProgressDialog();
        DeleteProgressDialog progressDialog = DeleteProgressDialog.newInstance();
        progressDialog.show(getParentFragment().getChildFragmentManager(), "FilterFragment");
    }

    private void dismissProgressDialog() {
        // The lookup must use the same manager and tag as deleteActivities. A null result simply
        // means no dialog is showing.
        DeleteProgressDialog progressDialog = (DeleteProgressDialog) getParentFragment().getChildFragmentManager().findFragmentByTag("FilterFragment");
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * After recreation, for example on rotation, the existing FilterFragment is found by tag and
     * reused, keeping its state. Otherwise a new one is created and committed into
     * filter_container. The commit is asynchronous, but buildFilter is only called later from a
     * click.
     */
    public FilterFragment getFilterFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FilterFragment filterFragment = (FilterFragment) fragmentManager.findFragmentByTag("FilterFragment");
        if (filterFragment == null) {
            filterFragment = FilterFragment.newInstance(false);
            fragmentManager.beginTransaction().replace(R.id.filter_container, filterFragment, "FilterFragment").commit();
        }
        return filterFragment;
    }

    public static class DeleteProgressDialog extends DialogFragment {
        public static DeleteProgressDialog newInstance() {
            DeleteProgressDialog fragment = new DeleteProgressDialog();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Deleting activities");
            dialog.setIndeterminate(true);
            return dialog;
        }
    }

}
