/*
 * Finds tags by kind, changes their locked state with a success or failure callback, and tells
 * listeners when the tags change.
 */
package org.solrefen.mycpd.rules.api;

public interface TagCollection {

    /**
     * When includeLocked is false, locked tags are left out.
     */
    Tag[] findTags(Tag.TagKind kind, boolean includeLocked);

    void setLocked(Tag[] tags, boolean locked, ActionCallback callback);

    void addListener(TagListener listener);

    void removeListener(TagListener listener);

    interface TagListener {
        void onTagsChanged();
    }

    interface ActionCallback {

        void onSuccess();

        void onFailure();
    }
}
