package org.solrefen.mycpd.rules.api;

public interface TagCollection {

    /**
     * When create is true, missing tags may be created rather than left out.
     */
    Tag[] findTags(Tag.TagKind kind, boolean create);

    /**
     * The callback reports whether the change succeeded or failed.
     */
    void addTags(Tag[] addedTags, boolean replace, ActionCallback callback);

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
