package org.solrefen.mycpd.rules.api;

import java.util.Date;

import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.network.ApiException;

/**
 * An activity checked out for editing. Edits are stored by save and dropped by revert, and release
 * gives the activity back.
 */
public interface ReminderEditor extends ReminderData {

    interface DuplicateListener {

        void onFailed();

        void onCreated(ReminderEditor item);
    }

    interface DeleteListener {
        void onFailed();

        void onDeleted(String path);
    }

    interface AttachmentListener {

        void onFailed();

        void onAttached(Document doc);
    }

    interface SaveListener {

        void onReminderSaved(ReminderData remData, Reminder reminder);

        void onReminderFailed(ApiException.ErrorType error);

    }

    interface ItemEditorListener {

        void onSuccess();

        void onFailure();

    }

    interface ProgressListener {

        void onSuccess();

        void onFailure();
    }

    interface EditorChangeListener {

        void onSaved(ReminderData data);

        void onError(ApiException.ErrorType error);
    }

    void setLearned(String text);

    Metadata addLink(String title, String url);

    void setCredits(int credits);

    void setDate(Date date);

    /**
     * Sets a reminder for the date with a message and reports the saved reminder or an error type
     * to the listener.
     */
    void addReminder(Date date, String note, SaveListener saveListener);

    void addVoiceMemo(String path, AttachmentListener cb);

    void addImage(String path, AttachmentListener cb);

    /**
     * Reports the activity without its reminder, or the error.
     */
    void removeReminder(EditorChangeListener listener);

    void setFlagged(boolean flag);

    void duplicate(DuplicateListener listener);

    void delete(ProgressListener listener);

    void setVoiceMemoDescription(Document item, String label);

    void removeVoiceMemo(Document doc, DeleteListener cb);

    void removeLink(Metadata link);

    /**
     * Adds the domain tags with these names.
     */
    void addDomains(String[] tags);

    void removeDomain(Tag tag);

    void removeCustomTag(Tag tag);

    void removeObjective(Tag tag);

    boolean isCheckedOut();

    void setTitle(String title);

    void addObjectives(String[] tags);

    void setImageDescription(Document item, String label);

    void removeImage(Document item, DeleteListener cb);

    void release();

    void neverRemind();

    /**
     * Adds the custom tags with these names, like addDomains.
     */
    void addCustomTags(String[] tags);

    /**
     * Saves this copy over the server's newest version, so it is uploaded in place of it.
     */
    void saveOverRemote(ItemEditorListener listener);

    void save(ItemEditorListener listener);

    void revert(ItemEditorListener listener);

    void setSteps(String text);

    void setEffects(String text);

    void setCpdType(String type);
}
