package org.solrefen.mycpd.rules.api;

import java.util.Date;

import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.network.ApiException;

/**
 * Editable reminder. Edits are applied by save and dropped by discard.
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

        void onStart();

        void onDone();

    }

    interface ProgressListener {

        void onStart();

        void onDone();
    }

    interface EditorChangeListener {

        void onSaved(ReminderData data);

        void onError(ApiException.ErrorType error);
    }

    void setTitle(String text);

    Metadata addMetadata(String title, String url);

    void setPriority(int priority);

    void setDate(Date date);

    /**
     * Changes the date with a note and reports the saved reminder or an error type to the
     * listener.
     */
    void setDateWithNote(Date date, String note, SaveListener saveListener);

    void addCallback(String id, AttachmentListener cb);

    void removeCallback(String id, AttachmentListener cb);

    /**
     * Overloads ReminderData's setChangeListener with a listener that receives load results and
     * errors.
     */
    void setChangeListener(EditorChangeListener listener);

    void setFlag(boolean flag);

    void setObserver(DuplicateListener observer);

    void setAttachment(ProgressListener listener);

    void addAttachment(Document item, String label);

    void addAttachmentRule(Document doc, DeleteListener cb);

    void setMetadata(Metadata metadata);

    /**
     * Replaces the tags with these names.
     */
    void setTagNames(String[] tags);

    void addTag(Tag tag);

    void setTag(Tag tag);

    void removeTagObject(Tag tag);

    boolean isSaved();

    void removeTag(String tag);

    void removeTagNames(String[] tags);

    void removeAttachment(Document item, String label);

    void removeAttachmentRule(Document item, DeleteListener cb);

    void save();

    void discard();

    /**
     * Sets tags from a list of names, like setTagNames.
     */
    void setTagNamesList(String[] tags);

    /**
     * add and remove manage several sync listeners; set installs a single one.
     */
    void addSyncListener(ItemEditorListener listener);

    void setSyncListener(ItemEditorListener listener);

    void removeSyncListener(ItemEditorListener listener);

    void setDescription(String text);

    void setLocation(String location);

    void setSubject(String text);
}
