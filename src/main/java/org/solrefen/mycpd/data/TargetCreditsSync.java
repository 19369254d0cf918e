/*
 * Keeps the user's target credit count in step with one sync store item named "target.credits".
 * The constructor registers as a store listener and reads the item, and each add or save of that
 * item runs loadFromStore again. loadFromStore starts handling for two conflict states, then
 * parses the JSON data and notifies TargetCreditsListeners. setTargetCredits changes the value in
 * memory, notifies listeners, and writes the value back on a background thread that creates or
 * updates the item and marks it as remote-dirty.
 */
package org.solrefen.mycpd.data;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.solrefen.mycpd.data.exception.FileAlreadyExistsException;
import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.storage.file.SyncItem;
import org.solrefen.mycpd.storage.file.SyncStore;
import org.json.JSONException;
import org.json.JSONObject;

public class TargetCreditsSync implements SyncStore.Listener {
    public interface TargetCreditsListener {
        void onTargetCreditsChanged();
    }

    public interface SyncCallback {
        void onSyncSuccess();

        void onSyncFailure();
    }

    List<TargetCreditsListener> listeners = new ArrayList<>();
    private SyncStore store;
    /**
     * This default is used until a stored value has been parsed, and it is kept if reading or
     * parsing fails.
     */
    private int targetCredits = 50;
    private Context context;

    public TargetCreditsSync(Context context, SyncStore store) {
        this.context = context;
        this.store = store;

        this.store.addListener(this);
        loadFromStore();
    }

    private void uploadTargetCredits(final SyncCallback callback) {
        // The Handler is created on the calling thread, so results are posted back to that
        // thread's Looper; the calling thread needs one.
        final android.os.Handler callbackHandler = new android.os.Handler();

        Thread uploadThread = new Thread(new Runnable() {
            public void run() {
                // Locking on this object keeps two uploads from checking out and writing the item
                // at the same time.
                synchronized (TargetCreditsSync.this) {
                    MutableSyncItem wip = null;

                    try {
                        // A new item goes through openItem and create; an existing one goes through
                        // checkout and save.
                        boolean isNewItem = false;
                        SyncItem existingItem = store.getItem("target.credits");
                        if (existingItem == null) {
                            isNewItem = true;
                            wip = store.openItem("target.credits");
                        } else {
                            wip = existingItem.checkout();
                        }

                        JSONObject serialized = toJson();
                        // The stored form is {"target_credits": n}, the same shape
                        // parseTargetCredits reads back.
                        wip.setData(serialized.toString().getBytes());
                        wip.setLocalModified(true);
                        wip.setLocalDeleted(false);
                        wip.setLocalTimestamp(new Date());
                        // Marks the local copy as changed and awaiting upload.
                        wip.setRemoteDirty(true);

                        if (isNewItem) {
                            wip.create();
                        } else {
                            wip.save();
                        }

                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSyncSuccess();
                            }
                        });
                    } catch (FileAlreadyExistsException ex) {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSyncFailure();
                            }
                        });
                    } catch (IOException ex) {
                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSyncFailure();
                            }
                        });
                    } catch (JSONException ex) {
                    } finally {
                        // Releases a copy still checked out after success or any caught error, so
                        // no copy stays checked out.
                        if (wip != null && wip.isCheckedOut()) {
                            wip.release();
                        }
                    }
                }
            }
        });

        uploadThread.start();

    }

    private void resolveConflictLocal(final SyncItem itemInConflict) {
        itemInConflict.checkoutAsync(new SyncItem.CopyCallback() {
            @Override
            public void onCheckedOut(final MutableSyncItem copy) {
                // Copies the base revision into the remote revision while leaving the local data
                // untouched. The copy is released whether the save succeeds or fails.
                copy.setRemoteRevision(copy.getBaseRevision());
                copy.saveAsync(new MutableSyncItem.Callback() {
                    @Override
                    public void onSuccess() {
                        copy.release();
                    }

                    @Override
                    public void onFailure() {
                        copy.release();
                    }
                });
            }
        });
    }

    private void resolveConflictRemote(final SyncItem itemInConflict) {
        itemInConflict.checkoutAsync(new SyncItem.CopyCallback() {
            @Override
            public void onCheckedOut(final MutableSyncItem copy) {
                // Replaces the local data with the remote version and clears both the remote
                // revision and the local-modified flag. It then saves and releases the copy either
                // way.
                copy.resetLocalToRemote(); // reset local to remote
                copy.setRemoteRevision(null);
                copy.setLocalModified(false);
                copy.saveAsync(new MutableSyncItem.Callback() {
                    @Override
                    public void onSuccess() {
                        copy.release();
                    }

                    @Override
                    public void onFailure() {
                        copy.release();
                    }
                });
            }
        });
    }

    // Tell listeners the target credits changed
    private void notifyListeners() {
        for (TargetCreditsListener listener : listeners) {
            listener.onTargetCreditsChanged();
        }
    }

    private void loadFromStore() {
        SyncItem item = store.getItem("target.credits");
        // With no item yet, the current value (50 at first) stays.
        if (item == null) {
            return;
        }

        SyncItem.ItemState itemState = item.getState();

        if (itemState.isConflict()) {
            // Only these two conflict states get handling; any other conflict goes straight to
            // reading the data. Resolution runs asynchronously, so the read below does not wait
            // for it.
            switch (itemState) {
                case ConflictLocalModifiedRemoteDeleted:
                    resolveConflictLocal(item);
                    break;
                case ConflictBothModified:
                    // Resolve conflict based on timestamp
                    if (item.getLocalTimestamp().before(item.getRemoteTimestamp())) {
                        // Local copy is older, so reset it to the remote state
                        resolveConflictRemote(item);
                    } else {
                        // Equal timestamps do not count as before, so the local copy is kept on a
                        // tie.
                        resolveConflictLocal(item);
                    }
                    break;
            }
        }

        item.readData(new SyncItem.DataCallback() {

            // Read errors are ignored, leaving the value and listeners unchanged.
            @Override
            public void onError(SyncItem.DataError dataError) {
            }

            // After loading from store, callback
            @Override
            public void onData(byte[] bytes) {
                try {
                    String str = new String(bytes, "UTF-8");
                    // A JSON error or a missing key leaves the value unchanged, and no listener is
                    // told.
                    targetCredits = parseTargetCredits(str);
                    notifyListeners();
                } catch (JSONException ignored) {
                } catch (UnsupportedEncodingException ignored) {
                }
            }
        });
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("target_credits", targetCredits);
        return json;
    }

    public int getTargetCredits() {
        return targetCredits;
    }

    /**
     * For {"target_credits":60} this returns 60; a missing key throws JSONException.
     */
    public int parseTargetCredits(String json) throws JSONException {
        JSONObject logCredits = new JSONObject(json);
        return logCredits.getInt("target_credits");
    }

    /**
     * The value changes locally at once, before the upload ends, and listeners are told. A failed
     * upload does not roll it back.
     */
    public void setTargetCredits(int value, SyncCallback callback) {
        targetCredits = value;
        notifyListeners();
        uploadTargetCredits(callback);
    }

    public void addListener(TargetCreditsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TargetCreditsListener listener) {
        listeners.remove(listener);
    }

    /**
     * True once the item exists in the store, even if its data has not been read or parsed.
     */
    public boolean hasStoredCredits() {
        return (store.getItem("target.credits") != null);
    }

    @Override
    public void onItemAdded(String s) {
        // Names are matched ignoring case, here and in the other store callbacks.
        if (s.equalsIgnoreCase("target.credits")) {
            loadFromStore();
        }
    }

    @Override
    public void onItemCreating(MutableSyncItem syncItem) {
        // A new item is flagged to be pushed to remote.
        if (syncItem.getName().equalsIgnoreCase("target.credits")) {
            // Update remote with local changes
            syncItem.setRemoteDirty(true);
        }
    }

    @Override
    public void onItemSaved(String s) {
        if (s.equalsIgnoreCase("target.credits")) {
            // Reloading after a save also runs the conflict check again on the saved state and
            // notifies listeners.
            loadFromStore();
        }
    }
}
