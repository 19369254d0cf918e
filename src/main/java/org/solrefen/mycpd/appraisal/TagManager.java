/*
 * Tracks which tags the user has locked and merges them with built-in resource lists and with tags
 * indexed from reminders. Locked tags live in an in-memory TagMap. Each load from the hidden tag
 * file in the SyncStore, run as a background task, replaces that map whole. setLocked with an
 * array writes the map back as a JSON array on a separate thread. Store callbacks reload the file
 * whenever a hidden file is added or saved. A successful load and each reminder index change
 * notify the registered TagListeners. Lookups combine the resource lists with sorted index names,
 * then filter or flag each name by lock state.
 */
package org.solrefen.mycpd.appraisal;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.async.ParallelTask;
import org.solrefen.mycpd.data.exception.FileAlreadyExistsException;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderFactory;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.rules.api.TagCollection;
import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.storage.file.SyncItem;
import org.solrefen.mycpd.storage.file.SyncStore;
import org.solrefen.mycpd.utils.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's locked tags in memory, mirrors them to a hidden file in the sync store, and
 * indexes tags used by reminders so they can be offered alongside the built-in lists.
 */
public class TagManager implements TagCollection, ReminderFactory, SyncStore.Listener {
    private final Context context;
    private final SyncStore store;
    /**
     * Locked tags. Only the presence of a key matters and every value is null. syncFromStore
     * assigns a new map instead of editing this one.
     */
    TagMap<Void> tagMap = new TagMap<Void>();
    /**
     * Reverse index from each tag (text plus kind) to the ids of the reminders that carry it. It
     * supplies the extra names that getAllTags appends.
     */
    TagIndex index = new TagIndex();
    /**
     * Plain list, so listeners are called in the order they were added, and a listener added twice
     * is called twice.
     */
    List<TagListener> listeners = new ArrayList<TagListener>();

    public TagManager(Context context, SyncStore store) {
        this.context = context;
        this.store = store;
        store.addListener(this);
        // Registers for store events first, then loads. A hidden-file add or save that arrives
        // afterwards triggers another load.
        loadInBackground();
    }

    /**
     * Two-level map from kind to text to value. remove drops an inner map once it is empty, and
     * put always adds an entry, so getTypes only reports kinds that still hold at least one tag.
     */
    private static class TagMap<T> {
        private Map<Tag.TagKind, Map<String, T>> byKind = new HashMap<Tag.TagKind, Map<String, T>>();

        public T get(String tag, Tag.TagKind kind) {
            Map<String, T> map = byKind.get(kind);
            if (map == null)
                return null;
            return map.get(tag);
        }

        public Set<Tag.TagKind> getTypes() {
            return byKind.keySet();
        }

        /**
         * Returns the inner map's live key set when the kind is present. A caller that changes it
         * changes the map. An absent kind gives a fresh empty TreeSet.
         */
        public Set<String> getKeys(Tag.TagKind kind) {
            Map<String, T> map = byKind.get(kind);
            if (map != null)
                return map.keySet();
            else
                return new TreeSet<String>();
        }

        public void put(String tag, Tag.TagKind kind, T value) {
            Map<String, T> map = byKind.get(kind);
            if (map == null) {
                map = new HashMap<String, T>();
                byKind.put(kind, map);
            }
            map.put(tag, value);
        }

        public void remove(String tag, Tag.TagKind kind) {
            Map<String, T> map = byKind.get(kind);
            if (map == null) return;
            map.remove(tag);
            if (map.size() == 0) {
                byKind.remove(kind);
            }
        }

        public boolean contains(String text, Tag.TagKind kind) {
            Map<String, T> map = byKind.get(kind);
            return map != null ? map.containsKey(text) : false;
        }
    }

    /**
     * entries remembers the exact tag array stored for each reminder key, so a later update or
     * removal can undo it. tagMap maps each tag to the keys using it. Example:
     * putEntry([A,B],"r1") then putEntry([B],"r1"). removeKey strips r1 from A and B, A's list
     * empties and A is dropped, then B regains r1.
     */
    private static class TagIndex {
        private TagMap<List<String>> tagMap = new TagMap<List<String>>();
        private Map<String, Tag[]> entries = new HashMap<String, Tag[]>();

        public Set<String> getTagNames(Tag.TagKind kind) {
            return tagMap.getKeys(kind);
        }

        public void removeKey(String key) {
            // Removing the entry first means a second removeKey for the same key finds nothing and
            // does nothing.
            Tag[] currentTags = entries.remove(key);
            if (currentTags != null) {
                for (Tag tag : currentTags) {
                    removeTag(tag, key);
                }
            }
        }

        public void addTag(Tag tag, String key) {
            String text = tag.getText();
            List<String> list = tagMap.get(text, tag.getKind());
            if (list == null) {
                list = new ArrayList<String>();
                tagMap.put(text, tag.getKind(), list);
            }
            // Keeps a key at most once per tag, even when the same tag appears twice in one array.
            if (!list.contains(key))
                list.add(key);
        }

        public void putEntry(Tag[] tags, String key) {
            // Clears whatever this key indexed before, so tags dropped from a reminder stop being
            // offered.
            removeKey(key);
            entries.put(key, tags);
            for (Tag tag : tags) {
                addTag(tag, key);
            }
        }

        public void removeTag(Tag tag, String key) {
            String tagText = tag.getText();
            List<String> list = tagMap.get(tagText, tag.getKind());
            if (list == null) return;
            // key is a String, so this removes that element by equality, not by index. A tag whose
            // last key goes is deleted so it disappears from getTagNames.
            list.remove(key);
            if (list.size() == 0)
                tagMap.remove(tagText, tag.getKind());
        }
    }

    public static List<String> getDomainTags(Context context) {
        return loadStringArray(context, R.array.domain_tags);
    }

    /**
     * Builds a new ArrayList on every call, so callers such as getAllTags may append to it without
     * touching the resources.
     */
    private static List<String> loadStringArray(Context context, int arrayId) {
        List<String> tagList = new ArrayList<String>();
        String[] tagArray = context.getResources().getStringArray(arrayId);
        for (String string : tagArray) {
            tagList.add(string);
        }
        return tagList;
    }

    public static List<String> getCpdTypeTags(Context context) {
        return loadStringArray(context, R.array.cpd_type_tags);
    }

    /**
     * Empty, so Objective tags come only from the reminder index.
     */
    private static List<String> getObjectiveTags() {
        return new ArrayList<String>();
    }

    /**
     * Empty, so Custom tags come only from the reminder index.
     */
    private static List<String> getCustomTags() {
        return new ArrayList<String>();
    }

    /**
     * Any kind not listed falls to an empty list, leaving only indexed names for it.
     */
    private List<String> tagsFor(Context context, Tag.TagKind type) {
        List<String> tags;
        switch (type) {
            case CPDType:
                tags = getCpdTypeTags(context);
                break;
            case Objective:
                tags = getObjectiveTags();
                break;
            case Domain:
                tags = getDomainTags(context);
                break;
            case Custom:
                tags = getCustomTags();
                break;
            default:
                tags = new ArrayList<String>();
        }
        return tags;
    }

    private void notifyListeners() {
        for (TagListener listener : listeners) {
            listener.onTagsChanged();
        }
    }

    /**
     * The TreeSet sorts names in natural String order, where upper case sorts before lower case,
     * and takes a copy so the index's live key set is not handed out.
     */
    private List<String> sortedPendingTags(Tag.TagKind type) {
        Set<String> set = new TreeSet<String>(index.getTagNames(type));
        List<String> list = new ArrayList<String>(set);
        return list;
    }

    /**
     * The built-in list comes first in resource order, then each indexed name not already present,
     * in sorted order. Example: built-in [X, Y] and index {Z, A, X} give [X, Y, A, Z]. contains is
     * a linear scan.
     */
    public List<String> getAllTags(Tag.TagKind type) {
        List<String> tagList = tagsFor(this.context, type);
        for (String tag : sortedPendingTags(type)) {
            if (!tagList.contains(tag)) {
                tagList.add(tag);
            }
        }
        return tagList;
    }

    /**
     * When includeLocked is false, tags locked in tagMap are left out.
     */
    public List<String> getTags(Tag.TagKind type, boolean includeLocked) {
        // Keeps the order from getAllTags and only drops entries, never reorders them.
        List<String> allTags = getAllTags(type);
        List<String> list = new ArrayList<String>();
        for (String currentString : allTags) {
            boolean contained = containsTag(currentString, type);
            if (!includeLocked && contained) {
                continue;
            }
            list.add(currentString);
        }

        return list;
    }

    private boolean containsTag(final String text, final Tag.TagKind type) {
        return tagMap.contains(text, type);
    }

    /**
     * Expects an array of objects with "text" and "type" strings. getString throws JSONException
     * on a missing key, which aborts the whole parse, so the caller keeps its previous map.
     */
    private TagMap<Void> parseTags(String in) throws JSONException {
        JSONArray array = new JSONArray(in);
        TagMap<Void> newTagMap = new TagMap<Void>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonTag = array.getJSONObject(i);
            String text = jsonTag.getString("text");
            String typeString = jsonTag.getString("type");
            Tag.TagKind type = Tag.TagKind.fromLabel(typeString);
            newTagMap.put(text, type, null);
        }
        return newTagMap;
    }

    /**
     * ParallelTask.executeCompat runs syncFromStore off the calling thread. Results reach callers
     * only through notifyListeners.
     */
    private void loadInBackground() {
        new ParallelTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                syncFromStore();
                return null;
            }
        }.executeCompat();
    }

    /**
     * Writes the same shape that parseTags reads, with the kind stored through getLabel so that
     * fromLabel can map it back.
     */
    private JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Tag.TagKind type : tagMap.getTypes()) {
            for (String tag : tagMap.getKeys(type)) {
                JSONObject element = new JSONObject();
                element.put("text", tag);
                element.put("type", type.getLabel());
                array.put(element);
            }
        }
        return array;
    }

    /**
     * Does nothing when the file is absent or has no snapshot. The non-conflict branch blocks its
     * thread until the read finishes, so it belongs on a background thread.
     */
    public void syncFromStore() {
        SyncItem item = store.getItem(FileName.getHiddenFileName());
        if (item == null) {
            return;
        }
        if (item.hasSnapshot()) {
            // Takes the remote side as authoritative: the local data is dropped and the remote
            // deleted flag and timestamp overwrite the local state, so the next sync fetches the
            // remote copy. The tag data is not read.
            if (item.getState().isConflict()) {
                // reset the local state from the remote one
                MutableSyncItem i = item.checkout();
                try {
                    i.resetLocalToRemote();
                    i.setLocalModified(false);
                    i.setLocalDeleted(i.getRemoteDeleted());
                    i.setLocalTimestamp(i.getRemoteTimestamp());
                    i.save();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    i.release();
                }
            } else {
                // The latch holds this method until readData reports either data or an error, so
                // the background task ends only after tagMap has been replaced or the read has
                // failed.
                final AppUtils.Latch latch = new AppUtils.Latch();
                item.readData(new SyncItem.DataCallback() {
                    @Override
                    public void onError(SyncItem.DataError error) {
                        latch.open();
                    }

                    @Override
                    public void onData(byte[] data) {
                        try {
                            String in = new String(data, "UTF-8");
                            // Replaces the whole set, so a tag locked in memory but not yet in the
                            // file is dropped. Listeners run on whatever thread delivers onData.
                            tagMap = parseTags(in);
                            notifyListeners();
                        } catch (JSONException ignored) {
                        } catch (UnsupportedEncodingException e) {
                            // never thrown
                        }
                        // Opened after both parse outcomes, so the waiting thread is released even
                        // when the data is not valid JSON.
                        latch.open();
                    }
                });
                latch.await();
            }
        }
    }

    private void saveInBackground(final ActionCallback callback) {
        // Created on the calling thread, so each callback is posted back to that thread's Looper.
        // new Handler() throws if that thread has no Looper.
        final Handler callbackHandler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                // Locks on the TagManager, so two saves cannot check out or create the hidden file
                // at the same time.
                synchronized (TagManager.this) {
                    SyncItem currentItem = null;
                    MutableSyncItem item = null;
                    try {
                        String fileName = FileName.getHiddenFileName();
                        currentItem = store.getItem(fileName);
                        boolean isNew;
                        if (currentItem == null) {
                            // A missing file is created with openItem and committed with create. An
                            // existing one is checked out and committed with save.
                            item = store.openItem(fileName);
                            isNew = true;
                        } else {
                            item = currentItem.checkout();
                            isNew = false;
                        }
                        // Serialised inside the lock, so the file gets whatever tagMap holds when
                        // this thread runs, including changes made after the call.
                        String data = toJson().toString();
                        item.setData(data.getBytes());
                        item.setLocalModified(true);
                        item.setLocalDeleted(false);
                        item.setLocalTimestamp(new Date());
                        // Along with the local flags and the fresh timestamp, this marks the item
                        // as changed locally and queued for upload.
                        item.setRemoteDirty(true);
                        if (isNew) {
                            item.create();
                        } else {
                            item.save();
                        }
                        callbackHandler.post(new Runnable() {
                            public void run() {
                                callback.onSuccess();
                            }
                        });
                    } catch (FileAlreadyExistsException e) {
                        // Another creator made the file between getItem and create. This is
                        // reported as a failure and not retried.
                        callbackHandler.post(new Runnable() {
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    } catch (IOException e) {
                        callbackHandler.post(new Runnable() {
                            public void run() {
                                callback.onFailure();
                            }
                        });
                    } catch (JSONException e) {
                        // shouldn't happen
                    } finally {
                        // Releases only a checkout that is still held, whether the save succeeded
                        // or threw.
                        if (item != null && item.isCheckedOut())
                            item.release();
                    }
                }
            }
        }).start();
    }

    /**
     * Changes the in-memory set only. The array form of setLocked also persists.
     */
    public void setLocked(String text, Tag.TagKind kind, boolean locked) {
        // Locking stores a null value, since TagMap membership alone records the lock.
        if (locked) {
            tagMap.put(text, kind, null);
        } else {
            tagMap.remove(text, kind);
        }
    }

    @Override
    public org.solrefen.mycpd.appraisal.Tag create(final String text, Tag.TagKind type, Date date) {
        org.solrefen.mycpd.appraisal.Tag tag = new org.solrefen.mycpd.appraisal.Tag() {
            @Override
            public boolean isLocked() {
                return containsTag(this.text, this.type);
            }
        };
        tag.text = text;
        tag.type = type;
        tag.date = date;
        return tag;
    }

    @Override
    public void addListener(TagListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(TagListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setLocked(Tag[] tags, boolean locked, ActionCallback callback) {
        // Every tag is applied in memory before a single file write. The in-memory change stays
        // even if that write fails.
        for (Tag tag : tags) {
            setLocked(tag.getText(), tag.getKind(), locked);
        }
        saveInBackground(callback);
    }

    /**
     * Replaces any tags indexed earlier under the same reminder id, then tells listeners.
     */
    public void indexReminder(ReminderData data) {
        index.putEntry(data.getTags(), data.getId());
        notifyListeners();
    }

    /**
     * Tells listeners even when the key was never indexed.
     */
    public void onEntryRemoved(String key) {
        index.removeKey(key);
        notifyListeners();
    }

    @Override
    public void onItemAdded(String fileName) {
        // Also fires for the file that saveInBackground creates itself, so a save of a new file is
        // followed by a reload of the same data.
        FileName nameInfo = new FileName(fileName);
        if (nameInfo.isHiddenFile()) {
            loadInBackground();
        }
    }

    @Override
    public void onItemCreating(MutableSyncItem item) {
        FileName nameInfo = new FileName(item.getName());
        if (nameInfo.isHiddenFile()) {
            // A new hidden tag file is flagged for upload.
            item.setRemoteDirty(true);
        }
    }

    @Override
    public void onItemSaved(String fileName) {
        FileName nameInfo = new FileName(fileName);
        if (nameInfo.isHiddenFile()) {
            loadInBackground();
        }
    }

    @Override
    public List<String> getTagNames(Tag.TagKind type) {
        // Locked tags are left out here.
        return getTags(type, false);
    }

    @Override
    public Tag[] findTags(Tag.TagKind type, boolean includeLocked) {
        // Each tag's locked flag is computed again per name, so with includeLocked false every
        // returned flag is false.
        List<String> tagNames = getTags(type, includeLocked);
        List<Tag> tags = new ArrayList<Tag>();
        for (String text : tagNames) {
            org.solrefen.mycpd.appraisal.Tag tag = new org.solrefen.mycpd.appraisal.Tag();
            tag.text = text;
            tag.type = type;
            // Tags the user has already selected are reported as locked.
            tag.locked = containsTag(text, type);
            tags.add(tag);
        }
        // Domain tags keep the getAllTags order, with resources first. Every other kind is
        // re-sorted with AppUtils.byNameComparator.
        if (type != Tag.TagKind.Domain)
            Collections.sort(tags, AppUtils.byNameComparator);
        return tags.toArray(new Tag[tags.size()]);
    }
}
