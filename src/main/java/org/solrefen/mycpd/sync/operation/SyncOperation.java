/*
 * Base for the sync sessions. It holds the checked-out item and its listener, and post() runs
 * callbacks on the Looper of the thread that constructed the operation, which is where subclasses
 * deliver their network results.
 */
package org.solrefen.mycpd.sync.operation;

import android.os.Handler;

import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.storage.file.SyncSession;

public abstract class SyncOperation implements SyncSession {
    private final Handler handler;
    private final MutableSyncItem item;
    private final SessionListener listener;

    public SyncOperation(
            final MutableSyncItem item,
            final SessionListener listener
    ) {
        this.item = item;
        this.listener = listener;
        handler = new Handler();
    }

    @Override
    public MutableSyncItem getCurrentItem() {
        return item;
    }

    protected final void post(final Runnable runnable) {
        handler.post(runnable);
    }

    protected SessionListener getListener() {
        return listener;
    }
}
