/*
 * Builds a resolution dialog for an activity in one of three sync-conflict states and carries out
 * the chosen resolution through the activity's editor. Each button kind maps to one editor call
 * whatever its label: negative reverts, neutral saves over the remote copy, and positive
 * duplicates. Every choice shows a single blocking progress dialog and waits for reminder.edit to
 * hand over an editor. When the result arrives it hides the progress and shows a toast.
 */
package org.solrefen.mycpd.myactivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;

/**
 * Handles the 3 modes of conflict
 */
public class ConflictDialogHelper {
    private final Activity activity;
    ProgressDialog progressDialog;

    public ConflictDialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null for any other conflict state, so the caller must check before showing. Labels
     * fit the call behind each button: when the activity was deleted here but modified elsewhere,
     * Keep modified activity is the negative button and reverts to the remote version, while
     * Delete activity saves the local deletion over it.
     */
    public AlertDialog createDialog(final ReminderData reminder) {
        AlertDialog.Builder builder;
        if (reminder.getConflictState() == ReminderData.ConflictState.BothModified)
        {
            builder = new AlertDialog.Builder(activity);
            builder.setTitle("Conflict detected");
            builder.setMessage("A conflict was detected because this activity was modified elsewhere. How would you like to resolve this?");
            addNegativeButton(builder, "Use other version", reminder);
            addNeutralButton(builder, "Use this version", reminder);
            // Only the both-modified case offers duplication; the two deletion cases have two
            // choices each.
            addPositiveButton(builder, "Keep both", reminder);
        }
        else if (reminder.getConflictState() == ReminderData.ConflictState.LocalDeletedRemoteModifier)
        {
            builder = new AlertDialog.Builder(activity);
            builder.setTitle("Conflict detected");
            builder.setMessage("A conflict was detected because this activity was deleted but modified elsewhere. How would you like to resolve this?");
            addNegativeButton(builder, "Keep modified activity", reminder);
            addNeutralButton(builder, "Delete activity", reminder);
        }
        else if (reminder.getConflictState() == ReminderData.ConflictState.LocalModifiedRemoteDeleted)
        {
            builder = new AlertDialog.Builder(activity);
            builder.setTitle("Conflict detected");
            builder.setMessage("A conflict was detected because this activity was modified but deleted elsewhere. How would you like to resolve this?");
            addNegativeButton(builder, "Delete activity", reminder);
            addNeutralButton(builder, "Keep modified activity", reminder);
        }
        else
            return null;
        return builder.create();
    }

    /**
     * Nothing happens until the activity hands over an editor. On a successful duplicate the new
     * copy is released; on failure the original editor is released.
     */
    private void addPositiveButton(AlertDialog.Builder builder, final String message, final ReminderData reminder) {
        builder.setPositiveButton(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showProgress();
                reminder.edit(new ReminderData.ChangeListener() {
                    @Override
                    public void onEdit(final ReminderEditor cpd) {
                        cpd.duplicate(new ReminderEditor.DuplicateListener() {
                            @Override
                            public void onFailed() {
                                hideProgress();
                                Toast.makeText(activity, "Failed duplicate the activity", Toast.LENGTH_SHORT).show();
                                cpd.release();
                            }
                            @Override
                            public void onCreated(ReminderEditor newCPD) {
                                hideProgress();
                                Toast.makeText(activity, "New activity created", Toast.LENGTH_SHORT).show();
                                newCPD.release();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Writes the local state over the remote copy; on failure this listener releases the editor.
     */
    private void addNeutralButton(AlertDialog.Builder builder, String message, final ReminderData reminder) {
        builder.setNeutralButton(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showProgress();
                reminder.edit(new ReminderData.ChangeListener() {
                    @Override
                    public void onEdit(final ReminderEditor cpd) {
                        cpd.saveOverRemote(new ReminderEditor.ItemEditorListener() {
                            @Override
                            public void onSuccess() {
                                hideProgress();
                                Toast.makeText(activity, "Activity updated", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure() {
                                hideProgress();
                                Toast.makeText(activity, "Resolution failed", Toast.LENGTH_SHORT).show();
                                cpd.release();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Reverts to the remote version; results are handled the same way as for the neutral button.
     */
    private void addNegativeButton(AlertDialog.Builder builder, String message, final ReminderData reminder) {
        builder.setNegativeButton(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showProgress();
                reminder.edit(new ReminderData.ChangeListener() {
                    @Override
                    public void onEdit(final ReminderEditor cpd) {
                        cpd.revert(new ReminderEditor.ItemEditorListener() {
                            @Override
                            public void onSuccess() {
                                hideProgress();
                                Toast.makeText(activity, "Activity updated", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFailure() {
                                hideProgress();
                                Toast.makeText(activity, "Resolution failed", Toast.LENGTH_SHORT).show();
                                cpd.release();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Hides any earlier dialog first, so at most one is showing. The dialog is indeterminate and
     * can't be cancelled by the user, so it stays up until a result callback hides it.
     */
    public void showProgress() {
        hideProgress();
        progressDialog = ProgressDialog.show(activity, null, "Resolving conflict", true, false);
    }

    public void hideProgress() {
        // The field still holds the last dialog after dismissal, so the isShowing check keeps it
        // from being dismissed twice.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Same effect as hideProgress.
     */
    public void dismissProgress() {
        hideProgress();
    }
}
