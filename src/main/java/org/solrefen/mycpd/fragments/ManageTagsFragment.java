/*
 * Shows every objective and custom tag in two selectors so the user can check some, then delete,
 * lock or unlock the checked ones. Each selector's listener mirrors checkbox changes into its own
 * set, and the delete button is enabled while either set holds a tag. Delete runs an
 * ActivityLoader whose callbacks show a progress dialog, swap it for a confirmation, and end with
 * a result dialog. While resumed the fragment listens to the tag collection, and any change
 * reloads both selectors and clears the selection.
 */
package org.solrefen.mycpd.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.TagLayout;
import org.solrefen.mycpd.TagSelector;
import org.solrefen.mycpd.analytics.Analytics.UpdateActivityEvent;
import org.solrefen.mycpd.appraisal.ActivityLoader;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.rules.api.TagCollection;
import org.solrefen.mycpd.rules.OrRule;
import org.solrefen.mycpd.rules.TypeRule;
import org.solrefen.mycpd.utils.TagColorProvider;

public class ManageTagsFragment extends android.support.v4.app.Fragment implements TagCollection.TagListener {


    /**
     * Enabled only while at least one tag is checked; updateDeleteButton keeps it in step with the
     * two sets.
     */
    Button deleteButton;
    /**
     * Tags checked in the objective selector, added and removed by its listener and emptied by
     * reloadTags.
     */
    private Set<Tag> checkedObjectiveTags = new HashSet<>();
    /**
     * Tags checked in the custom selector, kept the same way as the objective set.
     */
    private Set<Tag> checkedCustomTags = new HashSet<>();


    TagSelector customSelector;
    TagSelector objectiveSelector;

    /**
     * Loader of the current delete run; it is replaced on each delete and set to null when the
     * user cancels the confirmation.
     */
    ActivityLoader deleter;

    /**
     * A non-empty set returns true; an empty one shows a short toast and returns false, so callers
     * only need to return.
     */
    private boolean hasSelection(Set<Tag> selectedTags) {
        if(selectedTags.size() > 0) {
            return true;
        }
        Toast.makeText(getActivity(), "No tags selected", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void deleteSelectedTags() {
        Set<Tag> selectedTags = collectSelectedTags();

        if(!hasSelection(selectedTags)){
            return;
        }

        // The listener below shows the progress dialog at onPrepare and onNext, swaps it for a
        // confirmation at onListReady, and reports at onFinished; the confirm button is what calls
        // resume on the loader.
        deleter = ActivityLoader.forTypes(getActivity(), selectedTags, new ActivityLoader.LoaderListener() {
            @Override
            public void onItemChanged(final ActivityLoader loader, final ReminderData reminder, int progress, int max) {
                // Each changed reminder is sent as an UpdateActivityEvent.
                new UpdateActivityEvent(getActivity(), reminder).send();
            }

            @Override
            public void onFinished(ActivityLoader dataLoader,
                                           int deleteCount,
                                           List<ReminderData> pendingReminders) {
                dismissDeleteProgress();
                // The reported count is deleteCount minus the pending reminders, so a deleteCount
                // of 5 with 2 pending shows 3.
                showDeleteResult(deleteCount - pendingReminders.size());

            }

            @Override
            public void onPrepare(final ActivityLoader loader) {
                showDeleteProgress();
            }

            @Override
            public void onListReady(final ActivityLoader dataLoader) {
                // The progress dialog is closed so the confirmation is not hidden behind it.
                // onNext shows progress again after resume.
                dismissDeleteProgress();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Are you sure?")
                        .setMessage("These tags are associated with an activity, are you sure you would like to delete them?")
                        .setPositiveButton(R.string.delete_tags, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming resumes the same loader that was passed to
                                // onListReady.
                                dataLoader.resume();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only drops the reference; resume is not called on
                                // this path, and the progress dialog was already dismissed above.
                                deleter = null;
                            }
                        }).show();
            }


            @Override
            public void onNext(final ActivityLoader dataLoader) {
                showDeleteProgress();
            }
        });

        deleter.start();
    }

    private void showDeleteProgress() {
        // Dismissing first keeps at most one progress dialog under the tag.
        dismissDeleteProgress();
        // The dialog goes into the parent fragment's child manager, so this fragment has to be
        // nested in another fragment, and show and dismiss must use the same tag.
        DeleteProgressDialog.newInstance().show(getParentFragment().getChildFragmentManager(), "FilterFragment");
    }

    private void dismissDeleteProgress() {
        DeleteProgressDialog old = (DeleteProgressDialog) getParentFragment().getChildFragmentManager()
                .findFragmentByTag("FilterFragment");
        if (old != null) {
            // dismissAllowingStateLoss lets loader callbacks close the dialog even after the state
            // has been saved.
            old.dismissAllowingStateLoss();
        }
    }

    public static ManageTagsFragment newInstance() {
        ManageTagsFragment fragment = new ManageTagsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Indeterminate "Deleting activities" dialog, shown and found by tag through
     * showDeleteProgress and dismissDeleteProgress.
     */
    public static class DeleteProgressDialog extends android.support.v4.app.DialogFragment {

        public static DeleteProgressDialog newInstance() {
            DeleteProgressDialog fragment = new DeleteProgressDialog();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage("Deleting activities");
            progress.setIndeterminate(true);
            return progress;
        }
    }

    private void showDeleteResult(int deletedCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Complete");
        // The quantity string picks the plural form from the count and also fills the count in as
        // the format argument.
        builder.setMessage(getResources().getQuantityString(R.plurals.deleted_tags, deletedCount, deletedCount));
        builder.setNeutralButton("OK", null);
        builder.show();
    }

    private void updateDeleteButton() {
        // True when either checked set holds a tag.
        boolean hasSelection = checkedObjectiveTags.size() > 0 || checkedCustomTags.size() > 0;
        deleteButton.setEnabled(hasSelection);
    }

    /**
     * Returns a new set joining both checked sets, so a tag equal in both appears once and callers
     * can't change the fields through it.
     */
    private Set<Tag> collectSelectedTags() {
        OrRule selected = new OrRule();
        for (Tag tag : checkedObjectiveTags) {
            selected.addRule(new TypeRule(tag.getText(), tag.getKind()));
        }
        for (Tag tag : checkedCustomTags) {
            selected.addRule(new TypeRule(tag.getText(), tag.getKind()));
        }

        Set<Tag> selectedTags = new HashSet<>();
        selectedTags.addAll(checkedObjectiveTags);
        selectedTags.addAll(checkedCustomTags);

        return selectedTags;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; onTagsChanged then reloads the tags, which clears any
        // selection.
        CpdManager.getInstance(getActivity()).getTags().addListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        CpdManager.getInstance(getActivity()).getTags().removeListener(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_tags, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TagColorProvider colorProvider = new TagColorProvider(getActivity());

        TagLayout objectiveTags = (TagLayout) view.findViewById(R.id.objective_tags);
        // Each selector listener mirrors a checkbox change into its own set and refreshes the
        // delete button; onAddClicked does nothing because the add control is hidden below.
        objectiveSelector = new TagSelector(objectiveTags, new TagSelector.SelectionListener() {
            @Override
            public void onTagChanged(Tag tag, boolean checked) {
                if (checked) {
                    checkedObjectiveTags.add(tag);
                } else {
                    checkedObjectiveTags.remove(tag);
                }
                updateDeleteButton();
            }

            @Override
            public void onAddClicked() {

            }
        }, colorProvider);
        objectiveSelector.setEnabled(true);
        objectiveSelector.setAddVisible(false);

        TagLayout customTags = (TagLayout) view.findViewById(R.id.custom_tags);
        customSelector = new TagSelector(customTags, new TagSelector.SelectionListener() {
            @Override
            public void onTagChanged(Tag tag, boolean checked) {
                if (checked) {
                    checkedCustomTags.add(tag);
                } else {
                    checkedCustomTags.remove(tag);
                }
                updateDeleteButton();
            }

            @Override
            public void onAddClicked() {

            }
        }, colorProvider);
        customSelector.setEnabled(true);
        customSelector.setAddVisible(false);

        // Both selectors must exist before this call, because reloadTags fills them.
        reloadTags();

        // Lock and unlock share setTagsLocked and differ only in the flag and their toast texts.
        view.findViewById(R.id.lock_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTagsLocked(true, "Tags locked", "Failed to lock tags");
            }
        });
        view.findViewById(R.id.unlock_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTagsLocked(false, "Tags unlocked", "Failed to unlock tags");
            }
        });
        deleteButton = (Button) view.findViewById(R.id.delete_tags_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelectedTags();
            }
        });

        // deleteButton is assigned just above, and reloadTags has cleared both sets, so the button
        // starts disabled.
        updateDeleteButton();
    }

    /**
     * Applies the locked flag to every selected tag through setLocked. When nothing is selected it
     * does nothing and shows no toast, unlike delete.
     */
    public void setTagsLocked(boolean locked, final String successMessage, final String failureMessage) {
        Set<Tag> selectedTags = collectSelectedTags();

        if(selectedTags.size() > 0) {
            // The set is copied into an array of exact size; the callback shows the success or
            // failure toast.
            CpdManager.getInstance(getActivity()).getTags().setLocked(selectedTags.toArray(new Tag[selectedTags.size()]), locked, new TagCollection.ActionCallback() {
                @Override
                public void onSuccess() {
                    Toast.makeText(getActivity(), successMessage, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure() {
                    Toast.makeText(getActivity(), failureMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void reloadTags() {
        // Selections are cleared before the selectors are refilled with setTagsAllChecked(...,
        // false), so the sets start empty together with the refreshed lists.
        checkedObjectiveTags.clear();
        checkedCustomTags.clear();

        Tag[] objectiveTags = CpdManager.getInstance(getActivity()).getTags().findTags(Tag.TagKind.Objective, true);
        objectiveSelector.setTagsAllChecked(objectiveTags, false);

        Tag[] customTags = CpdManager.getInstance(getActivity()).getTags().findTags(Tag.TagKind.Custom, true);
        customSelector.setTagsAllChecked(customTags, false);
    }

    @Override
    public void onTagsChanged() {
        // Any change in the tag collection rebuilds both lists and drops the current selection.
        reloadTags();
    }
}
