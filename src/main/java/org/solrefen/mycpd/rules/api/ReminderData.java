package org.solrefen.mycpd.rules.api;

import java.util.Date;

import org.solrefen.mycpd.models.Reminder;

/**
 * Read-only view of a CPD activity, which rules are evaluated against.
 */
public interface ReminderData {

    /**
     * Outcome of comparing local and remote copies of an activity. None means there is no conflict.
     */
    enum ConflictState {
        None,
        LocalModifiedRemoteDeleted,
        LocalDeletedRemoteModifier,
        BothModified
    }

    interface ChangeListener {
        void onEdit(ReminderEditor editor);
    }

    Reminder getReminder();

    Tag[] getTags();

    int getCredits();

    long getSize();

    /**
     * Checks out a copy of the activity and hands its editor to the listener.
     */
    void edit(ChangeListener listener);

    boolean isNeverRemind();

    String getId();

    String getTitle();

    Date getDate();

    boolean isFlagged();

    boolean isDeleted();

    ConflictState getConflictState();

    Document[] getVoiceMemos();

    Document[] getImages();

    Metadata[] getLinks();

    String getLearned();

    String getSteps();

    String getEffects();

    Tag getCpdType();

    String[] getCpdTypeNames();

    Tag[] getDomains();

    String[] getDomainNames();

    Tag[] getObjectives();

    String[] getObjectiveNames();

    Tag[] getCustomTags();

    String[] getCustomTagNames();
}
