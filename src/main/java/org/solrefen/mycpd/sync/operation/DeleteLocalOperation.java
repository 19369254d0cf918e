package org.solrefen.mycpd.sync.operation;

import java.io.IOException;

import org.solrefen.mycpd.storage.file.MutableSyncItem;

/**
 * Makes the local copy match the remote state without a network call. It runs and reports
 * synchronously, before start() returns.
 */
public class DeleteLocalOperation extends SyncOperation {
    public DeleteLocalOperation(
            final MutableSyncItem item,
            final SessionListener listener
    ) {
        super(item, listener);
    }

    @Override
    public void start() {
        //No API call necessary, just delete local
        final MutableSyncItem item = getCurrentItem();

        // The reset comes first, then the remote values are copied into the local fields.
        item.resetLocalToRemote();
        item.setRemoteRevision(item.getBaseRevision());
        item.setLocalDeleted(item.getRemoteDeleted());
        item.setLocalModified(false);
        item.setLocalTimestamp(item.getRemoteTimestamp());
        item.setLocalSize(item.getRemoteSize());

        saveItem();
    }

    private void saveItem() {
        try {
            getCurrentItem().save();
            getListener().onSessionSucceeded(DeleteLocalOperation.this);
        } catch (IOException e) {
            getListener().onSessionError(DeleteLocalOperation.this, SessionError.General);
        }
    }
}
