/*
 * Runs one sync pass over a SyncStore. start() clears the error list, and each checkNext posts the
 * next step to a shared worker thread. First the file index is fetched and each entry's remote
 * metadata is merged into the store; then each stored name is checked out and handed to the
 * session OperationFactory builds for it. A session's success or error releases the item and calls
 * checkNext again, so one session runs at a time. When the names run out or cancel() was seen, the
 * errors go to the SyncListener on the constructing thread; a failed index fetch goes to
 * onSyncError instead.
 */
package org.solrefen.mycpd.storage.cache;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.data.exception.FileAlreadyExistsException;
import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.storage.file.SyncItem;
import org.solrefen.mycpd.storage.file.SyncSession;
import org.solrefen.mycpd.storage.file.SyncStore;
import org.solrefen.mycpd.models.FileIndexMetadata;
import org.solrefen.mycpd.models.FileMetadata;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.utils.AppUtils;

public class FileSyncer implements SyncSession.SessionListener, ResultCallback<FileIndexMetadata> {
    private static final String TAG = FileSyncer.class.getSimpleName();

    /**
     * Shared by every FileSyncer, so the steps of all passes run in order on one thread.
     * Operations are built in processNextFile on this thread, so their own Handler posts land here
     * too.
     */
    static Handler workerHandler;

    static {
        HandlerThread thread = new HandlerThread("org.gmc-uk.SyncThread", Thread.NORM_PRIORITY);
        thread.start();
        workerHandler = new Handler(thread.getLooper());
    }

    private final SyncStore fileStore;
    private final OperationFactory operationFactory;
    private final SyncListener listener;
    private Context context;
    private List<SyncSession.SessionError> results;
    private Handler mainHandler;
    /**
     * These flags, read by checkNext, pick the next step: fetch the index, process a file, or
     * finish.
     */
    private boolean cancelled = false;
    private boolean indexFetched = false;
    private boolean done = false;
    private Iterator<String> pendingFiles;

    public FileSyncer(
            final Context context,
            final SyncStore fileStore,
            final OperationFactory operationFactory,
            final SyncListener listener
    ) {
        this.context = context;
        // A no-argument Handler binds to the Looper of the constructing thread, which is where
        // SyncListener callbacks arrive.
        mainHandler = new Handler();

        this.fileStore = fileStore;
        this.operationFactory = operationFactory;
        this.listener = listener;
    }

    /**
     * Merges one index entry: a new name gets a fresh item, an existing one is checked out, and
     * the item is written only when applyMetadata reports a change. A null checkout leaves this
     * entry unmerged for the pass.
     */
    private void syncFile(FileMetadata meta) throws IOException {
        //Get the correct item
        MutableSyncItem item;
        final boolean isNewFile;
        final String fileName = meta.name;
        final SyncItem existingItem = fileStore.getItem(fileName);
        if (existingItem == null) {
            isNewFile = true;
            try {
                item = fileStore.openItem(fileName);
            } catch (FileAlreadyExistsException e) {
                throw new IOException("Could not get a copy of the file but the file already exists", e);
            }
        } else {
            isNewFile = false;
            item = existingItem.tryCheckout();
        }

        if (item != null) {
            boolean dirty = applyMetadata(item, meta);

            if (dirty) {
                //Save the file
                if (isNewFile) {
                    item.create();
                } else {
                    item.save();
                }
            }

            item.release();
        }
    }

    /**
     * Copies the four remote fields from the index entry and returns true if any differed.
     * Example: an entry whose version differs but whose deleted flag, timestamp and size match
     * gives true, and only the base revision changes.
     */
    private boolean applyMetadata(
            final MutableSyncItem item,
            final FileMetadata meta
    ) {
        boolean dirty = false;
        if (!AppUtils.objectsEqual(item.getBaseRevision(), meta.version)) {
            dirty = true;
            item.setBaseRevision(meta.version);
        }

        if (!AppUtils.objectsEqual(item.getRemoteDeleted(), meta.deleted)) {
            dirty = true;
            item.setRemoteDeleted(meta.deleted);
        }

        if (!AppUtils.objectsEqual(item.getRemoteTimestamp(), meta.lastModified)) {
            dirty = true;
            item.setRemoteTimestamp(meta.lastModified);
        }

        if (!AppUtils.objectsEqual(item.getRemoteSize(), meta.size)) {
            dirty = true;
            item.setRemoteSize(meta.size);
        }
        return dirty;
    }

    /**
     * Steps are posted rather than called, so a session that succeeds synchronously inside start()
     * does not nest the next one on the stack. cancel() stops only the next step; a session
     * already running still reports.
     */
    private void checkNext() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    if (!indexFetched) {
                        fetchIndex();
                        return;
                    } else if (!done) {
                        processNextFile();
                        return;
                    }
                }

                //Done or cancelled
                notifyFinished();
            }
        });
    }

    private void notifyFinished() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSyncResults(results);
            }
        });
    }

    private void notifyError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSyncError();
            }
        });
    }

    private void fetchIndex() {
        ApiClient.getInstance(context).fetchFileIndex(this);
    }

    private void processNextFile() {
        // Taken when the first file is picked, after the index merge, so items created by syncFile
        // are included.
        if (pendingFiles == null) {
            pendingFiles = fileStore.listNames().iterator();
        }

        final MutableSyncItem item = nextFileToSync();
        if (item != null) {
            SyncSession op = operationFactory.createOperation(item, this);
            op.start();
        } else {
            //Stop here
            done = true;
            checkNext();
        }
    }

    /**
     * Skips names with no item or a null checkout, and returns null only once the names are used
     * up. InSync items are handed on too; OperationFactory decides what to do with them.
     */
    private MutableSyncItem nextFileToSync() {
        MutableSyncItem result = null;
        while (result == null && pendingFiles.hasNext()) {
            final String fileName = pendingFiles.next();
            final SyncItem item = fileStore.getItem(fileName);
            if (item != null) {
                result = item.tryCheckout();
            }
        }
        return result;
    }

    public void cancel() {
        cancelled = true;
    }

    //SessionListener

    @Override
    public void onSessionSucceeded(final SyncSession session) {
        session.getCurrentItem().release();
        checkNext();
    }

    @Override
    public void onSessionError(final SyncSession session, final SyncSession.SessionError error) {
        if (error == SyncSession.SessionError.StorageExceeded) {
            new Analytics.StorageLimitEvent(context).send();
        }

        // The pass carries on after an error. results must already exist, so start() has to come
        // first.
        results.add(error);

        session.getCurrentItem().release();
        checkNext();
    }

    @Override
    public void onSuccess(final FileIndexMetadata response) {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                fileStore.setQuota(response.storageAllowance);
                fileStore.setUsage(response.storageUsed);

                for (FileMetadata meta : response.files) {
                    try {
                        syncFile(meta);
                    } catch (IOException e) {
                        //Skip file on error ...
                    }
                }


                indexFetched = true;
                checkNext();
            }
        });
    }

    //ResultCallback

    @Override
    public void onError(final ApiException.ErrorType error) {
        // No notifyFinished follows, so the pass ends without running any file session.
        notifyError();
    }

    public void start() {
        results = new ArrayList<>();
        checkNext();
    }

    public interface SyncListener {
        void onSyncResults(List<SyncSession.SessionError> results);

        void onSyncError();
    }
}
