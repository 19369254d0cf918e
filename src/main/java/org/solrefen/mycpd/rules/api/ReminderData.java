package org.solrefen.mycpd.rules.api;

import java.util.Date;

import org.solrefen.mycpd.models.Reminder;

/**
 * Read-only view of a reminder that rules are evaluated against.
 */
public interface ReminderData {

    /**
     * Outcome of comparing local and remote copies of a reminder. None means there is no conflict.
     */
    enum ConflictState {
        None,
        LocalModifiedRemoteDeleted,
        LocalDeletedRemoteModifier,
        BothModified
    }

    interface ChangeListener {
        void onChanged(ReminderEditor editor);
    }

    Reminder getReminder();

    Tag[] getTags();

    int getCount();

    long getTimestamp();

    void setChangeListener(ChangeListener listener);

    boolean isActive();

    String getTitle();

    String getSubject();

    Date getDate();

    boolean isDone();

    boolean isEnabled();

    ConflictState getConflictState();

    Document[] getAttachments();

    Document[] getRules();

    Metadata[] getMetadata();

    String getNotes();

    String getLocation();

    String getDescription();

    Tag getPrimaryTag();

    String[] getTagNames();

    Tag[] getOtherTags();

    String[] getOtherTagNames();

    Tag[] getExtraTags();

    String[] getExtraTagNames();

    Tag[] getLinkedTags();

    String[] getLinkedTagNames();
}
