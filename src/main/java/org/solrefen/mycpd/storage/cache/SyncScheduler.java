/*
 * Decides when a FileSyncer pass runs. Adding or saving a store item that needs sync calls
 * start(), which posts a pass on the main looper after the current backoff delay. The pass's
 * results clear, grow or stop the backoff and notify TransferListeners. Another pass is scheduled
 * only if start() was called again in the meantime. active means another pass is wanted, and
 * startSync clears it, so a change made during a pass is what triggers the follow-up.
 */
package org.solrefen.mycpd.storage.cache;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.storage.file.SyncItem;
import org.solrefen.mycpd.storage.file.SyncSession;
import org.solrefen.mycpd.storage.file.SyncStore;
import org.solrefen.mycpd.storage.file.Transfer;

public class SyncScheduler implements SyncStore.Listener, Transfer, FileSyncer.SyncListener {
    private final SyncStore fileStore;
    private ArrayList<TransferListener> listeners = new ArrayList<>();
    private FileSyncer currentSync;
    private OperationFactory operationFactory;
    /**
     * Milliseconds to wait before the next scheduled pass: zero after a clean pass or a quota
     * stop, plus one minute per failed pass up to twenty. Example: three failures in a row give
     * 180000; the twentieth and later give 1200000.
     */
    private long backoffDelay;
    private boolean stopRequested;
    private boolean active;
    private boolean scheduled = false;
    private final SyncPolicy policy;
    private final Callback callback;
    private Handler handler;
    private Context context;

    public SyncScheduler(
            final Context context,
            final SyncStore fileSet,
            final SyncPolicy policy,
            final Callback callback
    ) {
        this.context = context;
        this.fileStore = fileSet;
        this.policy = policy;
        this.callback = callback;
        fileSet.addListener(this);
        operationFactory = new OperationFactory(context);
        handler = new Handler(context.getMainLooper());

    }

    /**
     * Both paths end in onSyncStopped. With quota exceeded, active is false, so no pass is
     * rescheduled until start() is called again.
     */
    private void updateBackoff(boolean quotaExceeded) {
        if (quotaExceeded) {
            active = false; //Don't try to sync again
            backoffDelay = 0;
            callback.onStorageExceeded();
        } else {
            //Back off one more minute per failure
            backoffDelay += 60 * 1000;
            backoffDelay = Math.min(backoffDelay, 20 * 60 * 1000); //Max 20 mins
        }
        onSyncStopped();
    }

    private boolean isSyncNeeded(final String name) {
        final SyncItem item = fileStore.getItem(name);
        return item != null && operationFactory.isSyncNeeded(item.getState());
    }

    private void onFileChanged(final String name) {
        if (isSyncNeeded(name)) {
            start();
        }
    }

    @Override
    public void onItemAdded(final String name) {
        onFileChanged(name);
    }

    @Override
    public void onItemCreating(final MutableSyncItem file) {

    }

    @Override
    public void onItemSaved(final String name) {
        onFileChanged(name);
    }

    private void onSyncStopped() {
        currentSync = null;
        for (TransferListener l : listeners) {
            l.onFinished(this);
        }

        rescheduleIfNeeded();
    }

    private void startSync() {
        active = false;
        currentSync = new FileSyncer(context, fileStore, operationFactory, this);
        for (TransferListener l : listeners) {
            l.onStarted(this);
        }
        currentSync.start();
    }

    private void scheduleSync() {
        synchronized (this) {
            // scheduled keeps at most one delayed post pending, and no post is made while a pass
            // runs. The delay is read when the post is made, so a later change to backoffDelay
            // does not affect it.
            if (!scheduled && !isRunning() && policy.isSyncEnabled()) {
                scheduled = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (SyncScheduler.this) {
                            scheduled = false;
                            // Checked when the post fires, so a stop() made during the delay
                            // prevents the pass.
                            if (!stopRequested) {
                                startSync();
                            }
                        }
                    }
                }, backoffDelay);
            }
        }
    }

    private void rescheduleIfNeeded() {
        if (isActive()) {
            scheduleSync();
        }
    }

    public void addListener(final TransferListener listener) {
        listeners.add(listener);
    }

    public boolean isRunning() {
        return currentSync != null;
    }

    public boolean isActive() {
        return active;
    }

    public void start() {
        active = true;
        stopRequested = false;
        scheduleSync();
    }

    public void stop() {
        active = false;
        stopRequested = true;
        // The syncer still reports its results after the cancel, which runs onSyncStopped. active
        // is already false by then, so nothing is rescheduled.
        if (currentSync != null) {
            currentSync.cancel();
        }
    }

    @Override
    public void onSyncResults(final List<SyncSession.SessionError> errors) {
        // A single StorageExceeded among the errors selects the quota path, whatever the other
        // errors are.
        if (errors.size() > 0) {
            boolean quotaExceeded = false;
            for (SyncSession.SessionError e : errors) {
                if (e == SyncSession.SessionError.StorageExceeded) {
                    quotaExceeded = true;
                    break;
                }
            }

            updateBackoff(quotaExceeded);
        } else {
            // The delay is cleared before rescheduling, so a pass requested during this run starts
            // at once.
            backoffDelay = 0;
            onSyncStopped();
        }

    }

    @Override
    public void onSyncError() {
        // A failed index fetch counts as an ordinary failure and lengthens the backoff.
        updateBackoff(false);
    }

    public interface SyncPolicy {
        boolean isSyncEnabled();
    }

    public interface Callback {
        void onStorageExceeded();
    }
}
