/*
 * Converts CPD activities between JSON files in a sync store and in-memory Activity2 objects, and
 * keeps each activity's voice memo and image files linked to it. Loads read the store item, then
 * parse the JSON and reconcile attachments on a shared background looper, and deliver the result
 * on a handler the caller supplies. Edits go through store items checked out into openFiles, so an
 * activity must be opened with openFile or tryOpenFile before save, revert, delete, saveOverRemote
 * or closeFile. Store events and reminder sync results reload the affected activities and pass
 * them to every registered ResolveListener. An activity's own file is always marked for upload,
 * while its attachments are marked only when the activity is flagged.
 */
package org.solrefen.mycpd.appraisal;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.Metadata;
import org.solrefen.mycpd.rules.api.ObservableStore;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.rules.api.ReminderFactory;
import org.solrefen.mycpd.rules.api.Tag.TagKind;
import org.solrefen.mycpd.async.ParallelTask;
import org.solrefen.mycpd.data.exception.FileAlreadyExistsException;
import org.solrefen.mycpd.storage.cache.SyncScheduler;
import org.solrefen.mycpd.storage.file.ItemQueue;
import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.storage.file.SyncItem;
import org.solrefen.mycpd.storage.file.SyncStore;
import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.utils.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the backing store that Activity2 and LogEntry call back into, and listens to both the
 * reminder manager and the sync store. The Object-typed checkout, tryCheckout and release methods
 * expect an Activity2 and cast to it.
 */
public class ActivityResolver implements ReminderManager.SyncListener,
    Activity2.Store, LogEntry.EntryHandler, SyncStore.Listener, ItemQueue {
    /**
     * Consulted on every load to attach the activity's reminder; its sync results trigger reloads
     * through onSyncResult.
     */
    private final ReminderManager reminders;
    /**
     * Holds both the activity JSON files and the attachment files; every read, create, checkout
     * and save goes through items taken from here.
     */
    private final SyncStore repository;
    private final SyncScheduler storage;
    /**
     * Builds tags from text, kind and date, and supplies the tag names returned by listNames.
     */
    private ReminderFactory factory;
    /**
     * Receives each activity reloaded by refreshActivity; the InitialResolver reports to its own
     * listener instead of this set.
     */
    private final Set<ResolveListener> listeners = new HashSet<>();
    /**
     * Keyed by activity id (getName) and holding that activity's checked-out file. Entries are
     * added by openFile and tryOpenFile and removed by closeFile; save, revert, delete and
     * saveOverRemote look their item up here.
     */
    private final Map<String, MutableSyncItem> openFiles = new HashMap<>();
    /**
     * Shared looper on which loadActivityAsync parses JSON and links files, so that work stays off
     * both the caller's thread and the thread that delivers readData results. It is created once,
     * when the class is loaded.
     */
    static Handler handler;

    static {
        // The thread has to be started before getLooper, which returns null for a thread that is
        // not alive.
        HandlerThread thread = new HandlerThread("org.example.ResolverThread", 5);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Registers with both the reminder manager and the store here, so their callbacks can reach
     * this object as soon as construction ends.
     */
    public ActivityResolver(SyncStore repository, ReminderFactory factory,
                            ReminderManager reminders, SyncScheduler storage) {
        this.repository = repository;
        this.factory = factory;
        this.reminders = reminders;
        this.storage = storage;
        this.reminders.addListener(this);
        this.repository.addListener(this);
    }

    /**
     * A null array gives an empty set, and an element that is not a JSON object is skipped without
     * ending the loop.
     */
    private Set<Tag> parseEntries(TagKind kind, JSONArray array) {
        Set<Tag> ret = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            try {
                Tag val = parseEntry(kind, array.getJSONObject(i));
                ret.add(val);
            } catch (JSONException ignored) {
            }
        }
        return ret;
    }

    /**
     * Only the three conflict states map to a conflict; every other item state, including ordinary
     * synced ones, maps to None.
     */
    private ReminderData.ConflictState mapConflict(SyncItem.ItemState state) {
        switch (state) {
            case ConflictBothModified:
                return ReminderData.ConflictState.BothModified;
            case ConflictLocalModifiedRemoteDeleted:
                return ReminderData.ConflictState.LocalModifiedRemoteDeleted;
            case ConflictLocalDeletedRemoteModified:
                return ReminderData.ConflictState.LocalDeletedRemoteModifier;
            default:
                return ReminderData.ConflictState.None;
        }
    }

    /**
     * Starts from an empty activity carrying the id, so null json yields default fields. linkFiles
     * then reconciles attachments with the files in the store, and the reminder is attached last.
     * Any exception, such as malformed JSON, gives null, which loadActivityAsync turns into
     * onError.
     */
    private Activity2 loadActivity(byte[] json, String id) {
        try {
            Activity2 activity = newActivity(id);
            if (json != null) {
                String decoded = new String(json, "UTF-8");
                JSONObject object = new JSONObject(decoded);
                applyJson(activity, object);
            }

            linkFiles(activity);
            loadReminder(activity);

            return activity;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The key becomes the entry's file id. Passing this resolver as handler routes the entry's
     * size, date, read and delete calls back to the methods below.
     */
    private LogEntry newAttachment(String id, String key, FileName.FileType fileType) {
        return new LogEntry(id, key, this, fileType);
    }

    /**
     * The text field is required and its absence gives null. A missing or unparseable date makes
     * the tag use the current time, so a tag read as {"text":"Audit"} is stamped with the load
     * time.
     */
    private Tag parseEntry(TagKind kind, JSONObject object) {
        if (object == null) {
            return null;
        }

        try {
            String text = object.getString("text");
            Date date = AppUtils.parseIsoDate(object.optString("date"));
            if (date == null) {
                date = new Date();
            }
            return factory.create(text, kind, date);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Despite its name, the argument is a store file name: loadFile takes its base name as the
     * activity id. The no-argument Handler binds to the calling thread's Looper, so the caller
     * must run on a looper thread, and listeners are notified there. Load errors are dropped.
     */
    private void refreshActivity(final String activityId) {
        loadFile(new Handler(), activityId, new LoadCallback() {
            @Override
            public void onError() {

            }

            @Override
            public void onLoaded(Activity2 activity) {
                for (ResolveListener listener : listeners) {
                    listener.onChanged(activity);
                }
            }
        });
    }

    /**
     * Copies the file at path into a new store item named from the activity id, a fresh file id,
     * the type and the extension. On success the callback receives a new entry whose extension is
     * set, which findFile needs later; on any failure it gets onFailed.
     */
    private void importFile(final Activity2 activity, final String path, final FileName.FileType type,
                            final FileCallback callback) {
        new ParallelTask<Void, Void, Void>() {
            LogEntry entry;

            @Override
            protected Void doInBackground(Void... params) {
                MutableSyncItem item = null;

                try {
                    // A path with no extension counts as an invalid file and ends in onFailed.
                    String extension = AppUtils.getFileExtension(path);
                    if (extension == null) {
                        throw new IOException("Invalid file: " + path);
                    }

                    File file = new File(path);
                    // The whole file is read into memory; an OutOfMemoryError for a large file is
                    // caught below and ends as onFailed instead of escaping the task.
                    byte[] content = AppUtils.readStream(new FileInputStream(file));

                    // A random UUID as file id keeps the new name apart from existing attachments;
                    // if create still finds the name taken, FileAlreadyExistsException ends as
                    // onFailed.
                    String fileId = UUID.randomUUID().toString();
                    String repositoryName = FileName.buildFileName(activity.getName(), fileId,
                        type, extension);

                    item = repository.openItem(repositoryName);
                    item.setData(content);
                    item.setRemoteRevision(null);
                    item.setLocalDeleted(false);
                    item.setLocalModified(true);
                    item.setLocalTimestamp(new Date());
                    // Attachments are queued for upload only when the activity is flagged;
                    // updateFileState later keeps this flag matched to the activity.
                    item.setRemoteDirty(activity.isFlagged());
                    item.create();

                    entry = newAttachment(activity.getName(), fileId, type);
                    entry.extension = extension;
                } catch (FileAlreadyExistsException ignored) {
                } catch (IOException ignored) {
                } catch (OutOfMemoryError ignored) {
                } finally {
                    // Releasing here, also on failure, keeps a failed import from leaving the item
                    // checked out.
                    if (item != null && item.isCheckedOut()) {
                        item.release();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The entry is set only after create succeeds, so a null entry means some step
                // threw.
                if (entry != null) {
                    callback.onSucceeded(entry);
                } else {
                    callback.onFailed();
                }
            }
        }.executeCompat();
    }

    /**
     * On success the observer hears about later edits through the change listener. On any failure
     * the observer gets onFailed instead.
     */
    private void saveActivity(final Activity2 activity, final ObservableStore.Observer observer) {
        // Uses create, which fails with FileAlreadyExistsException if the name exists, so this
        // only suits new ids; createActivity and duplicate both pass a fresh UUID.
        new ParallelTask<Void, Void, Void>() {
            ReminderData data;

            @Override
            protected Void doInBackground(Void... params) {
                MutableSyncItem item = null;

                try {
                    String repositoryName = FileName.getActivityFileName(activity.getName());
                    item = repository.openItem(repositoryName);

                    JSONObject json = toJson(activity);
                    String value = json.toString();

                    item.setData(value.getBytes());
                    item.setRemoteRevision(null);
                    item.setLocalDeleted(false);
                    item.setLocalModified(true);
                    item.setLocalTimestamp(new Date());
                    item.setRemoteDirty(true);
                    item.create();

                    // A null local size counts as 0, so the base total is always set.
                    long length = item.getLocalSize() == null ? 0 : item.getLocalSize();
                    activity.setBaseTotal(length);

                    // The activity is handed on only after create succeeded; it stays null on
                    // every caught failure, which onPostExecute reports as onFailed.
                    data = activity;
                } catch (FileAlreadyExistsException ignored) {
                } catch (IOException ignored) {
                } catch (JSONException ignored) {
                } finally {
                    if (item != null && item.isCheckedOut()) {
                        item.release();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (data != null) {
                    data.edit(new ReminderData.ChangeListener() {
                        @Override
                        public void onEdit(ReminderEditor editor) {
                            observer.onCreated(editor);
                        }
                    });
                } else {
                    observer.onFailed();
                }
            }
        }.executeCompat();
    }

    /**
     * Missing fields fall back to org.json defaults: optString gives "", optBoolean false, optInt
     * 0. Attachments already in the activity are found by identifier and only get their
     * description updated, so applying the same JSON twice adds no duplicates.
     */
    private void applyJson(Activity2 activity, JSONObject object) {
        activity.setTitle(object.optString("name"));
        String created = object.optString("created");
        activity.setDate(AppUtils.parseIsoDate(created));
        activity.setFlagged(object.optBoolean("flagged"));

        JSONArray voiceMemos = object.optJSONArray("voice_memos");
        for (int i = 0; voiceMemos != null && i < voiceMemos.length(); i++) {
            try {
                JSONObject memo = voiceMemos.getJSONObject(i);
                // An element without identifier is skipped, as is one that is not an object.
                String id = memo.getString("identifier");
                LogEntry entry = activity.getVoiceMemo(id);
                if (entry == null) {
                    entry = newAttachment(activity.getName(), id, FileName.FileType.VoiceMemo);
                    activity.addVoiceMemoEntry(entry);
                }
                entry.description = memo.optString("file_description");
            } catch (JSONException ignored) {
            }
        }

        JSONArray images = object.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            try {
                JSONObject image = images.getJSONObject(i);
                String id = image.getString("identifier");
                LogEntry entry = activity.getImage(id);
                if (entry == null) {
                    entry = newAttachment(activity.getName(), id, FileName.FileType.Image);
                    activity.addImageEntry(entry);
                }
                entry.description = image.optString("file_description");
            } catch (JSONException ignored) {
            }
        }

        JSONArray links = object.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            try {
                JSONObject link = links.getJSONObject(i);
                // Each link needs url and text, or it is skipped; a missing id becomes "".
                Note note = new Note();
                note.url = link.getString("url");
                note.text = link.getString("text");
                note.id = link.optString("id");
                activity.addLink(note);
            } catch (JSONException ignored) {
            }
        }

        // If the reflection object is absent, effects, steps and learned keep their old values; if
        // present, any missing key sets that field to "".
        try {
            JSONObject reflection = object.getJSONObject("reflection");
            activity.setEffects(reflection.optString("change"));
            activity.setSteps(reflection.optString("steps"));
            activity.setLearned(reflection.optString("learnt"));
        } catch (JSONException ignored) {
        }

        // Without a tags object all four tag fields keep their old values. With one, an absent
        // array gives an empty set and an absent activity_type gives a null cpdType.
        try {
            JSONObject cpdObject = object.getJSONObject("tags");

            JSONObject value = cpdObject.optJSONObject("activity_type");
            activity.cpdType = parseEntry(TagKind.CPDType, value);

            JSONArray domains = cpdObject.optJSONArray("domains");
            activity.domains = parseEntries(TagKind.Domain, domains);

            JSONArray dpObjectives = cpdObject.optJSONArray("pdp_objectives");
            activity.objectives = parseEntries(TagKind.Objective, dpObjectives);

            JSONArray custom = cpdObject.optJSONArray("custom");
            activity.customs = parseEntries(TagKind.Custom, custom);
        } catch (JSONException ignored) {
        }
        activity.setCredits(object.optInt("credits"));
        activity.setNeverRemind(object.optBoolean("never_remind"));
    }

    /**
     * Runs deleteFile off the caller's thread and reports with the entry's name; callers remove
     * the entry from the activity only after onDeleted.
     */
    private void deleteAttachment(final LogEntry entry, final ReminderEditor.DeleteListener callback) {
        new ParallelTask<Void, Void, Void>() {
            boolean success;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    deleteFile(entry);
                    success = true;
                } catch (IOException e) {
                    success = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (success) {
                    callback.onDeleted(entry.getName());
                } else {
                    callback.onFailed();
                }
            }
        }.executeCompat();
    }

    /**
     * Passing true forces the activity's own file to be marked for upload, then each attachment is
     * set to follow the flagged state.
     */
    private void syncFileState(SyncItem item, Activity2 activity) {
        updateFileState(item, activity, true);
        refreshFiles(activity);
    }

    /**
     * The item is written only when its upload flag differs from the wanted one. For example, an
     * attachment marked for upload, with flagRef false and an unflagged activity, is checked out,
     * switched to not marked and saved; a null item is skipped.
     */
    private void updateFileState(SyncItem item, Activity2 activity, boolean flagRef) {
        if (item == null) {
            return;
        }

        boolean desiredState = activity.isFlagged() || flagRef;

        if (item.isRemoteDirty() != desiredState) {
            MutableSyncItem mutable = item.checkout();
            mutable.setRemoteDirty(activity.isFlagged() || flagRef);
            try {
                // A failed save is ignored, so the flag stays wrong until a later call retries it.
                mutable.save();
            } catch (IOException ignored) {
            } finally {
                mutable.release();
            }
        }
    }

    /**
     * Blocks the calling thread until the manager answers either way, and ignores which; delete
     * calls it from the background part of its task.
     */
    private void deleteReminder(Reminder reminder) {
        final AppUtils.Latch latch = new AppUtils.Latch();

        reminders.deleteReminder(reminder.activityId,
            new ReminderManager.DeleteCallback() {
                @Override
                public void onDeleted(ReminderManager manager) {
                    latch.open();
                }

                @Override
                public void onDeleteFailed(ReminderManager manager, ApiException.ErrorType errorType) {
                    latch.open();
                }
            });

        latch.await();
    }

    /**
     * A null deleted flag counts as false. An item in conflict is kept even when marked deleted,
     * so the conflicted file stays linked to its activity.
     */
    private boolean needsDelete(SyncItem item) {
        return ((item.getLocalDeleted() != null && item.getLocalDeleted()) ||
            (item.getRemoteDeleted() != null && item.getRemoteDeleted())) &&
            !item.getState().isConflict();
    }

    /**
     * When the file name has no base name, onError is called right away on the caller's thread
     * instead of through a handler.
     */
    private void loadFile(Handler handler, final String filename,
                          final LoadCallback callback) {
        final String activityId = FileName.baseNameOf(filename);
        if (activityId != null) {
            loadActivityAsync(handler, activityId, callback);
        } else {
            callback.onError();
        }
    }

    /**
     * Items without a snapshot are not read; loadActivityAsync returns them as deleted activities.
     */
    private boolean isLoadable(SyncItem item) {
        return item.hasSnapshot();
    }

    /**
     * Records the deletion as a local change for sync instead of removing the item. A missing
     * file, including an entry with no extension, becomes an IOException, which callers report as
     * failure.
     */
    private void deleteFile(LogEntry entry) throws IOException {
        MutableSyncItem item = null;

        try {
            SyncItem syncItem = findFile(entry);
            if (syncItem == null) {
                throw new IOException("File not available to delete");
            }

            item = syncItem.checkout();
            // Resetting to the remote copy first drops any unsaved local content before the item
            // is marked deleted.
            item.resetLocalToRemote();
            item.setLocalDeleted(true);
            item.setLocalModified(true);
            item.setLocalTimestamp(new Date());
            item.save();
        } finally {
            if (item != null && item.isCheckedOut()) {
                item.release();
            }
        }
    }

    /**
     * The file name needs the extension kept in detail. A null detail makes findFile return null,
     * so getSize, getDate, readBytes and deleteFile all treat the attachment as missing.
     */
    private String buildFilePath(LogEntry entry) {
        return entry.extension != null ?
            FileName.buildFileName(entry.activityId, entry.fileId, entry.type, entry.extension) :
            null;
    }

    /**
     * The same resolver fills both collaborator parameters of Activity2.
     */
    private Activity2 newActivity(String id) {
        return new Activity2(id, this, this);
    }

    /**
     * Rebuilds the activity's attachment entries from the store. Files marked deleted drop their
     * entry, files not listed in the JSON gain one, and each surviving entry takes its extension
     * from the file name. An entry with no matching file keeps a null extension and is removed at
     * the end.
     */
    private void linkFiles(Activity2 activity) {
        String id = activity.getName();
        String pattern = FileName.voiceMemoPattern(id);
        for (String filename : repository.listNamesUnder(pattern)) {
            SyncItem item = repository.getItem(filename);
            if (item != null) {
                String entryId = FileName.idOf(filename);
                LogEntry entry = activity.getVoiceMemo(entryId);
                if (needsDelete(item)) {
                    if (entry != null) {
                        activity.removeVoiceMemoEntry(entry);
                    }
                    continue;
                }

                if (entry == null) {
                    entry = newAttachment(activity.getName(), entryId, FileName.FileType.VoiceMemo);
                    activity.addVoiceMemoEntry(entry);
                }
                entry.extension = AppUtils.getFileExtension(filename);
            }
        }

        pattern = FileName.imagePattern(id);
        for (String filename : repository.listNamesUnder(pattern)) {
            SyncItem item = repository.getItem(filename);
            if (item != null) {
                String entryId = FileName.idOf(filename);
                LogEntry entry = activity.getImage(entryId);
                if (needsDelete(item)) {
                    if (entry != null) {
                        activity.removeImageEntry(entry);
                    }
                    continue;
                }

                if (entry == null) {
                    entry = newAttachment(id, entryId, FileName.FileType.Image);
                    activity.addImageEntry(entry);
                }
                entry.extension = AppUtils.getFileExtension(filename);
            }
        }

        // The keys are copied because entries are removed during the loop.
        for (String key : new ArrayList<>(activity.voiceMemos.keySet())) {
            LogEntry entry = activity.getVoiceMemo(key);
            if (entry.extension == null) {
                activity.removeVoiceMemoEntry(entry);
            }
        }

        for (String key : new ArrayList<>(activity.images.keySet())) {
            LogEntry entry = activity.getImage(key);
            if (entry.extension == null) {
                activity.removeImageEntry(entry);
            }
        }
    }

    /**
     * Looks the entry up by its rebuilt name; an entry without extension has no name and yields
     * null.
     */
    private SyncItem findFile(LogEntry entry) {
        String filePath = buildFilePath(entry);
        if (filePath != null) {
            return repository.getItem(filePath);
        }

        return null;
    }

    /**
     * A null reminder is stored as is, so an activity with no reminder ends with none.
     */
    private void loadReminder(Activity2 activity) {
        Reminder reminder = reminders.getReminderByActivityId(activity.getName());
        activity.setReminder(reminder);
    }

    /**
     * Passing false makes each attachment follow only the activity's flagged state; entries with
     * no file are skipped by updateFileState's null check.
     */
    private void refreshFiles(Activity2 activity) {
        List<LogEntry> entries = new ArrayList<>();
        entries.addAll(activity.voiceMemos.values());
        entries.addAll(activity.images.values());

        for (LogEntry entry : entries) {
            SyncItem item = findFile(entry);
            updateFileState(item, activity, false);
        }
    }

    /**
     * Writes the same keys applyJson reads, so a saved activity loads back with the same fields.
     * Attachments carry only identifier and description, because their content lives in separate
     * files.
     */
    private JSONObject toJson(Activity2 activity) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("name", activity.getTitle());
        object.put("created", AppUtils.formatIsoDate(activity.getDate()));
        object.put("flagged", activity.isFlagged());

        JSONArray voiceMemos = new JSONArray();
        for (Document item : activity.getVoiceMemos()) {
            JSONObject document = new JSONObject();
            document.put("identifier", item.getName());
            document.put("file_description", item.getDescription());
            voiceMemos.put(document);
        }
        object.put("voice_memos", voiceMemos);

        JSONArray images = new JSONArray();
        for (Document image : activity.getImages()) {
            JSONObject document = new JSONObject();
            document.put("identifier", image.getName());
            document.put("file_description", image.getDescription());
            images.put(document);
        }
        object.put("images", images);

        JSONArray links = new JSONArray();
        for (Metadata item : activity.getLinks()) {
            JSONObject document = new JSONObject();
            document.put("text", item.getText());
            document.put("url", item.getUrl());
            document.put("id", item.getId());
            links.put(document);
        }
        object.put("links", links);

        JSONObject reflection = new JSONObject();
        reflection.put("steps", activity.getSteps());
        reflection.put("learnt", activity.getLearned());
        reflection.put("change", activity.getEffects());
        object.put("reflection", reflection);

        JSONObject tags = new JSONObject();
        // entryToJson gives null for a missing CPD type, and org.json's put with a null value
        // removes the key, so activity_type is then left out and loads back as null.
        tags.put("activity_type", entryToJson(activity.cpdType));
        tags.put("domains", toJsonArray(activity.domains));
        tags.put("pdp_objectives", toJsonArray(activity.objectives));
        tags.put("custom", toJsonArray(activity.customs));
        object.put("tags", tags);

        object.put("credits", activity.getCredits());
        object.put("never_remind", activity.isNeverRemind());
        return object;
    }

    /**
     * Images come before voice memos, which is the order delete removes them in.
     */
    private List<LogEntry> allAttachments(Activity2 activity) {
        List<LogEntry> attachments = new ArrayList<>();
        attachments.addAll(activity.images.values());
        attachments.addAll(activity.voiceMemos.values());
        return attachments;
    }

    /**
     * Prefers the local size and falls back to the remote size; null means the file could not be
     * found.
     */
    @Override
    public Long getSize(LogEntry entry) {
        SyncItem item = findFile(entry);
        if (item != null) {
            return item.getLocalSize() == null ?
                item.getRemoteSize() :
                item.getLocalSize();
        }
        return null;
    }

    @Override
    public List<String> listNames(TagKind kind, Activity2 activity) {
        return factory.getTagNames(kind);
    }

    @Override
    public Tag createTag(String name, TagKind kind) {
        // New tags are stamped with the current time.
        return factory.create(name, kind, new Date());
    }

    public JSONArray toJsonArray(Collection<Tag> domains) throws JSONException {
        JSONArray ret = new JSONArray();
        for (Tag domain : domains) {
            ret.put(entryToJson(domain));
        }

        return ret;
    }

    /**
     * A tag turns into its text and an ISO-formatted date, the shape parseEntry reads back.
     */
    public JSONObject entryToJson(Tag entry) throws JSONException {
        if (entry == null) {
            return null;
        }

        JSONObject object = new JSONObject();
        object.put("text", entry.text);
        object.put("date", AppUtils.formatIsoDate(entry.date));

        return object;
    }

    /**
     * onLoaded and the onError from a failed parse arrive on the result handler, but onError can
     * also come directly from loadFile or from the thread readData uses.
     */
    public interface LoadCallback {
        void onError();

        void onLoaded(Activity2 activity);
    }

    public interface ResolveListener {
        void onChanged(ReminderData activity);
    }

    /**
     * Both methods are called from the task's onPostExecute, after the background work ends.
     */
    private interface FileCallback {
        void onFailed();

        void onSucceeded(LogEntry entry);
    }

    /**
     * Reads the activity file and, on the shared handler, parses it, sets its size, conflict state
     * and attachment flags, then posts the result to resultHandler. A missing or snapshot-less
     * file gives a deleted activity rather than an error.
     */
    public void loadActivityAsync(
        Handler resultHandler, final String activityId, final LoadCallback callback) {

        final String filename = FileName.getActivityFileName(activityId);
        final SyncItem item = repository.getItem(filename);

        if (item != null && isLoadable(item)) {
            item.readData(new SyncItem.DataCallback() {
                @Override
                public void onError(SyncItem.DataError error) {
                    callback.onError();
                }

                @Override
                public void onData(final byte[] bytes) {
                    // Parsing and flag updates move to the shared looper so the thread delivering
                    // readData results is not held by them.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final Activity2 activity = loadActivity(bytes, activityId);
                            if (activity != null) {
                                // The local size wins when known, else the remote size, else 0.
                                // For example, a null local size with a remote size of 2048 gives
                                // a base total of 2048.
                                long base = item.getRemoteSize() == null ?
                                    0 : item.getRemoteSize();
                                activity.setBaseTotal(
                                    item.getLocalSize() != null ?
                                        item.getLocalSize() : base);
                                activity.setConflictState(mapConflict(item.getState()));
                                // May check out and save the activity file and its attachments to
                                // correct their upload flags before the result is delivered.
                                syncFileState(item, activity);
                                resultHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onLoaded(activity);
                                    }
                                });
                            } else {
                                resultHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else {
            // With no file or no snapshot, the caller still gets onLoaded, not onError. It
            // receives an empty activity with this id, marked deleted.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final Activity2 activity = newActivity(activityId);
                    activity.setDeleted(true);
                    resultHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onLoaded(activity);
                        }
                    });
                }
            });
        }
    }

    /**
     * Expects an Activity2 that is currently open, since closeFile releases the item stored for it
     * in openFiles.
     */
    @Override
    public void release(Object checkedOut) {
        closeFile((Activity2) checkedOut);
    }

    /**
     * The new activity gets a random UUID as id and the current time as its date before it is
     * written.
     */
    public void createActivity(ObservableStore.Observer observer) {
        Activity2 activity2 = newActivity(UUID.randomUUID().toString());
        activity2.setDate(new Date());
        saveActivity(activity2, observer);
    }

    public void addListener(ResolveListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void onSyncStarted(ReminderManager manager) {

    }

    /**
     * The success flag is not checked. Every activity that has a reminder now is refreshed, not
     * only those in changes; the set removes duplicate ids.
     */
    @Override
    public void onSyncResult(ReminderManager manager, boolean success, List<Reminder> changes) {
        Set<String> affected = new HashSet<>();
        for (Reminder reminder : changes) {
            affected.add(reminder.activityId);
        }

        for (Reminder reminder : manager.getReminders()) {
            affected.add(reminder.activityId);
        }

        for (String activityId : affected) {
            refreshActivity(FileName.getActivityFileName(activityId));
        }
    }

    /**
     * The entry is added to the activity only after the file was stored, then the caller is told.
     */
    @Override
    public void importVoiceMemo(final Activity2 activity, String path, final ReminderEditor.AttachmentListener callback) {
        importFile(activity, path, FileName.FileType.VoiceMemo, new FileCallback() {
            @Override
            public void onSucceeded(LogEntry entry) {
                activity.addVoiceMemoEntry(entry);
                callback.onAttached(entry);
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }
        });
    }

    /**
     * The activity's reminder is replaced before the listener hears of success; on failure the
     * activity is left unchanged.
     */
    @Override
    public void addReminder(final Activity2 activity, Date date, String message, final ReminderEditor.SaveListener listener) {
        reminders.addReminder(activity.getName(), message, date,
            new ReminderManager.AddCallback() {
                @Override
                public void onAdded(ReminderManager manager, Reminder reminder) {
                    activity.setReminder(reminder);
                    listener.onReminderSaved(activity, reminder);
                }

                @Override
                public void onAddFailed(ReminderManager manager, ApiException.ErrorType errorType) {
                    listener.onReminderFailed(errorType);
                }
            });
    }

    /**
     * Clears the activity's reminder only once the manager confirms the deletion.
     */
    @Override
    public void removeReminder(final Activity2 activity, final ReminderEditor.EditorChangeListener callback) {
        reminders.deleteReminder(activity.getName(),
            new ReminderManager.DeleteCallback() {
                @Override
                public void onDeleted(ReminderManager manager) {
                    activity.setReminder(null);
                    callback.onSaved(activity);
                }

                @Override
                public void onDeleteFailed(ReminderManager manager, ApiException.ErrorType errorType) {
                    callback.onError(errorType);
                }
            });
    }

    /**
     * Saves a copy under a new UUID and then reverts the original, so the original must be open in
     * openFiles.
     */
    @Override
    public void duplicate(final Activity2 activity, final ReminderEditor.DuplicateListener callback) {
        final Activity2 child = activity.copy();
        // The copy starts with no attachments, since attachment files are named after the original
        // activity's id.
        child.voiceMemos.clear();
        child.images.clear();
        child.setName(UUID.randomUUID().toString());

        saveActivity(child, new ObservableStore.Observer() {
            @Override
            public void onCreated(final ReminderEditor editor) {
                // Reverting drops the original's unsaved local changes, which now live only in the
                // copy.
                revert(activity, new ReminderEditor.ItemEditorListener() {
                    @Override
                    public void onSuccess() {
                        callback.onCreated(editor);
                    }

                    @Override
                    public void onFailure() {
                        // The copy's editor is released when the revert fails, before the caller
                        // hears of failure.
                        editor.release();
                        callback.onFailed();
                    }
                });
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }
        });
    }

    /**
     * Attachments are deleted first, then the reminder, then the activity file. The first
     * IOException stops the remaining steps.
     */
    @Override
    public void delete(final Activity2 activity, final ReminderEditor.ProgressListener listener) {
        // The activity must be open, since its file is taken from openFiles. The result of the
        // reminder deletion is ignored.
        new ParallelTask<Void, Void, Void>() {
            boolean success;
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    for (LogEntry entry : allAttachments(activity)) {
                        deleteFile(entry);
                    }

                    if (activity.getReminder() != null) {
                        // Deletes the activity's reminder and waits until that has finished
                        deleteReminder(activity.getReminder());
                    }

                    // The activity's own file is marked deleted last, the same way deleteFile
                    // marks an attachment.
                    MutableSyncItem item = openFiles.get(activity.getName());
                    item.resetLocalToRemote();
                    item.setLocalDeleted(true);
                    item.setLocalModified(true);
                    item.setLocalTimestamp(new Date());
                    item.save();
                    success = true;
                } catch (IOException e) {
                    success = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (success) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        }.executeCompat();
    }

    /**
     * Requires the activity to be open; without an entry in openFiles it reports failure. The JSON
     * goes into the checked-out item, which stays checked out after the save.
     */
    @Override
    public void save(final Activity2 activity, final ReminderEditor.ItemEditorListener listener) {
        new ParallelTask<Void, Void, Void>() {
            Boolean success;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Holding openFiles keeps two saves from writing the same item at once.
                    synchronized (openFiles) {
                        MutableSyncItem item = openFiles.get(activity.getName());
                        if (item != null) {
                            // Attachment upload flags are brought in line with the flagged state
                            // before the JSON is written.
                            refreshFiles(activity);
                            String json = toJson(activity).toString();
                            item.setData(json.getBytes());
                            item.setLocalDeleted(false);
                            item.setLocalModified(true);
                            item.setLocalTimestamp(new Date());
                            item.setRemoteDirty(true);
                            item.save();

                            // The base total is refreshed to the size just written.
                            activity.setBaseTotal(item.getLocalSize());

                            success = true;
                        } else {
                            success = false;
                        }
                    }
                } catch (IOException | JSONException ignored) {
                    success = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (success) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        }.executeCompat();
    }

    /**
     * The entry leaves the activity only after its file was marked deleted.
     */
    @Override
    public void deleteVoiceMemo(final Activity2 activity, final LogEntry entry,
                            final ReminderEditor.DeleteListener callback) {
        deleteAttachment(entry, new ReminderEditor.DeleteListener() {
            @Override
            public void onDeleted(String filename) {
                activity.removeVoiceMemoEntry(entry);
                callback.onDeleted(filename);
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }
        });
    }

    /**
     * When no file is found, onFailed is posted to the caller's looper. Otherwise the callbacks
     * arrive on whatever thread readData uses.
     */
    @Override
    public void readBytes(LogEntry entry, final Document.ByteCallback callback) {
        // Bound to the calling thread's Looper, so the caller must run on a looper thread for the
        // not-found case.
        final Handler resultHandler = new Handler();

        final SyncItem item = findFile(entry);
        if (item == null) {
            resultHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed();
                }
            });
            return;
        }

        item.readData(new SyncItem.DataCallback() {
            @Override
            public void onError(SyncItem.DataError error) {
                callback.onFailed();
            }

            @Override
            public void onData(final byte[] bytes) {
                callback.onBytes(bytes);
            }
        });
    }

    /**
     * Works like readBytes: a missing file posts onFailed on the caller's looper, while the store
     * can reply with either a stream or bytes on its own thread.
     */
    @Override
    public void readStream(LogEntry entry, final Document.Callback callback) {
        final Handler resultHandler = new Handler();
        final SyncItem item = findFile(entry);
        if (item == null) {
            resultHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed();
                }
            });
            return;
        }

        item.readFile(new SyncItem.StreamCallback() {
            @Override
            public void onStream(FileInputStream inputStream) {
                callback.onStream(inputStream);
            }

            @Override
            public void onError(SyncItem.DataError error) {
                callback.onFailed();
            }

            @Override
            public void onData(final byte[] bytes) {
                callback.onBytes(bytes);
            }
        });
    }

    /**
     * This runs for every item created in the store. Non-activity files are left unchanged.
     */
    @Override
    public void onItemCreating(MutableSyncItem item) {
        // Activity files are always marked for upload
        FileName obj = new FileName(item.getName());
        if (obj.isActivity()) {
            item.setRemoteDirty(true);
        }
    }

    /**
     * The checkout is recorded only if it succeeds now. If the item is already checked out, or the
     * activity has no file, the method returns false without waiting.
     */
    public boolean tryOpenFile(Activity2 object) {
        // The id is the activity's name, the same key openFiles uses.
        String id = object.getName();
        String filename = FileName.getActivityFileName(id);
        SyncItem file = repository.getItem(filename);
        // tryCheckout gives null when the item cannot be checked out right away, which makes this
        // method return false.
        MutableSyncItem item = file != null ? file.tryCheckout() : null;
        if (item != null) {
            openFiles.put(id, item);
            return true;
        }
        return false;
    }

    /**
     * Prefers the local timestamp and falls back to the remote one; null means no file was found.
     */
    @Override
    public Date getDate(LogEntry entry) {
        SyncItem item = findFile(entry);
        if (item != null) {
            return item.getLocalTimestamp() == null ?
                item.getRemoteTimestamp() : item.getLocalTimestamp();
        }
        return null;
    }

    /**
     * Expects an Activity2 and opens it unconditionally through openFile.
     */
    @Override
    public void checkout(Object m) {
        openFile((Activity2) m);
    }

    /**
     * Any new store item reloads the activity named by its base name and notifies every listener.
     */
    @Override
    public void onItemAdded(String path) {
        refreshActivity(path);
    }

    /**
     * Blocks the calling thread until every file in the store has been offered to the listener.
     */
    public void resolveInitial(final ResolveListener listener) {
        new InitialResolver(listener).start();
    }

    /**
     * Unlike tryOpenFile, this checks the item out unconditionally and fails hard when the activity
     * has no file.
     */
    public void openFile(Activity2 object) {
        // A checkout already recorded for the same id is replaced in openFiles.
        String id = object.getName();
        String filename = FileName.getActivityFileName(id);
        SyncItem item = repository.getItem(filename);
        if (item == null) {
            throw new RuntimeException("Activity ID with no accompanying file, unrecoverable state");
        }
        MutableSyncItem mutable = item.checkout();
        openFiles.put(id, mutable);
    }

    /**
     * Same as importVoiceMemo, but the entry is added as an image.
     */
    @Override
    public void importImage(final Activity2 activity, String path, final ReminderEditor.AttachmentListener callback) {
        importFile(activity, path, FileName.FileType.Image, new FileCallback() {
            @Override
            public void onSucceeded(LogEntry entry) {
                activity.addImageEntry(entry);
                callback.onAttached(entry);
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }
        });
    }

    /**
     * Requires the activity to be open. The item is reset to the remote copy and marked
     * unmodified, and it stays checked out afterwards.
     */
    @Override
    public void revert(final Activity2 activity, final ReminderEditor.ItemEditorListener listener) {
        new ParallelTask<Void, Void, Void>() {
            boolean success;

            @Override
            protected Void doInBackground(Void... params) {
                MutableSyncItem item = openFiles.get(activity.getName());
                item.resetLocalToRemote();
                item.setRemoteRevision(null);
                item.setLocalModified(false);

                try {
                    item.save();
                    success = true;
                } catch (IOException e) {
                    success = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (success) {
                    listener.onSuccess();
                } else {
                    listener.onFailure();
                }
            }
        }.executeCompat();
    }

    /**
     * The image entry leaves the activity only after its file was marked deleted.
     */
    @Override
    public void deleteImage(final Activity2 activity, final LogEntry entry, final ReminderEditor.DeleteListener callback) {
        deleteAttachment(entry, new ReminderEditor.DeleteListener() {
            @Override
            public void onDeleted(String filename) {
                activity.removeImageEntry(entry);
                callback.onDeleted(filename);
            }

            @Override
            public void onFailed() {
                callback.onFailed();
            }
        });
    }

    /**
     * A saved store item reloads the activity named by its base name, as onItemAdded does.
     */
    @Override
    public void onItemSaved(String path) {
        refreshActivity(path);
    }

    /**
     * Requires the activity to be open; its entry is removed from openFiles before the item is
     * released.
     */
    public void closeFile(Activity2 object) {
        String id = object.getName();
        MutableSyncItem item = openFiles.remove(id);
        item.release();
    }

    @Override
    public void saveOverRemote(Activity2 activity, ReminderEditor.ItemEditorListener listener) {
        // Bases the local copy on the server's newest version and marks it modified, so it is
        // uploaded over that version.
        MutableSyncItem item = openFiles.get(activity.getName());
        item.setRemoteRevision(item.getBaseRevision());
        item.setLocalModified(true);
        save(activity, listener);
    }

    /**
     * Expects an Activity2; returns whether its file could be checked out without waiting.
     */
    @Override
    public boolean tryCheckout(Object o) {
        return tryOpenFile((Activity2) o);
    }

    /**
     * Loads every file in the store one after another on its own looper thread and reports each
     * loaded activity to a single listener.
     */
    private class InitialResolver {
        private Handler handler;
        AppUtils.Latch waiter;
        ResolveListener listener;
        /**
         * The names are taken when the resolver is built, so items added later are not visited.
         */
        Iterator<String> pending = repository.listNames().iterator();

        public InitialResolver(ResolveListener listener) {
            HandlerThread handler = new HandlerThread("org.example.InitialCPDResolver", 5);
            handler.start();
            this.handler = new Handler(handler.getLooper());
            waiter = new AppUtils.Latch();
            this.listener = listener;
        }

        /**
         * Error and success both go on to the next file, so one bad file does not stop the pass.
         */
        private void loadEntry(String filename) {
            loadFile(handler, filename, new ActivityResolver.LoadCallback() {
                @Override
                public void onError() {
                    loadNextFile();
                }

                @Override
                public void onLoaded(Activity2 activity) {
                    listener.onChanged(activity);
                    loadNextFile();
                }
            });
        }

        /**
         * Each load's callback calls this again, so only one file is loaded at a time; the latch
         * opens when the names run out.
         */
        private void loadNextFile() {
            if (pending.hasNext()) {
                loadEntry(pending.next());
            } else {
                waiter.open();
            }
        }

        /**
         * The caller waits on the latch until the last file is done, then the looper is quit so
         * its thread can end.
         */
        public synchronized void start() {
            loadNextFile();
            waiter.await();
            handler.getLooper().quit();
            handler = null;
        }
    }
}
