/*
 * Picks the SyncSession for a checked-out item from its state: downloads for new or changed remote
 * files, uploads for new or changed local ones, a remote delete for a local deletion, and a local
 * reset for a remote deletion. isSyncNeeded gives the same split as a yes-or-no, which
 * SyncScheduler uses to decide whether a store change should start a pass.
 */
package org.solrefen.mycpd.storage.cache;

import android.content.Context;

import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.storage.file.SyncItem;
import org.solrefen.mycpd.storage.file.SyncSession;
import org.solrefen.mycpd.sync.operation.DeleteLocalOperation;
import org.solrefen.mycpd.sync.operation.DeleteRemoteOperation;
import org.solrefen.mycpd.sync.operation.GetFileOperation;
import org.solrefen.mycpd.sync.operation.PutFileOperation;
import org.solrefen.mycpd.sync.operation.SyncOperation;

public class OperationFactory {
    private final Context context;

    public OperationFactory(final Context context) {
        this.context = context;
    }

    public SyncSession createOperation(
            final MutableSyncItem item,
            final SyncSession.SessionListener listener
    ) {
        final SyncOperation operation;
        final SyncItem.ItemState syncState = item.getState();
        switch (syncState) {
            case NewRemoteFile:
            case RemoteModified:
                operation = new GetFileOperation(context, item, listener);
                break;
            // An InSync item may still need work. Remote changes with no snapshot and no local
            // deletion are downloaded, and a snapshot with no remote change is discarded by
            // resetting to remote. Any other mix is skipped.
            case InSync:
                if (item.isRemoteDirty() && !item.hasSnapshot() && !item.getLocalDeleted()) {
                    operation = new GetFileOperation(context, item, listener);
                } else if (!item.isRemoteDirty() && item.hasSnapshot()) {
                    operation = new DeleteLocalOperation(item, listener);
                } else {
                    operation = new SkipOperation(item, listener);
                }
                break;
            case RemoteDeleted:
                operation = new DeleteLocalOperation(item, listener);
                break;
            case LocalModified:
            case NewLocalFile:
                operation = new PutFileOperation(context, item, listener);
                break;
            case LocalDeleted:
                operation = new DeleteRemoteOperation(context, item, listener);
                break;

            default:
                operation = new SkipOperation(item, listener);
                break;
        }

        return operation;
    }

    /**
     * InSync returns false here even though createOperation can still act on an InSync item, so
     * such items are handled only when a pass runs for another reason.
     */
    public boolean isSyncNeeded(final SyncItem.ItemState state) {
        switch (state) {
            case RemoteModified:
            case NewRemoteFile:
            case LocalModified:
            case NewLocalFile:
            case LocalDeleted:
            case RemoteDeleted:
                return true;

            default:
            case InSync:
                return false;
        }
    }

    /**
     * Reports success synchronously from start() without touching the item, so the caller simply
     * releases it and moves on.
     */
    private static class SkipOperation extends SyncOperation {
        public SkipOperation(
                final MutableSyncItem item,
                final SessionListener listener
        ) {
            super(item, listener);
        }

        @Override
        public void start() {
            getListener().onSessionSucceeded(this);
        }
    }
}
