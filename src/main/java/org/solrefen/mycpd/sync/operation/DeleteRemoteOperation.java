/*
 * Deletes the item on the server, sending its remote revision, and records the server's reply. The
 * network callbacks are posted to the operation's handler before the item is touched or the
 * listener is told. Any API error is reported as General.
 */
package org.solrefen.mycpd.sync.operation;

import android.content.Context;

import java.io.IOException;

import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.network.responses.DeleteFileResponse;

public class DeleteRemoteOperation extends SyncOperation implements
        ResultCallback<DeleteFileResponse> {
    private final Context context;

    public DeleteRemoteOperation(
            final Context context,
            final MutableSyncItem item,
            final SessionListener listener
    ) {
        super(item, listener);
        this.context = context;
    }

    @Override
    public void onError(final ApiException.ErrorType error) {
        post(
                new Runnable() {
                    @Override
                    public void run() {
                        getListener().onSessionError(DeleteRemoteOperation.this, SessionError.General);
                    }
                }
        );
    }

    @Override
    public void onSuccess(final DeleteFileResponse response) {
        post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The server's metadata always becomes the item's remote side, whether or
                        // not the delete went through.
                        final MutableSyncItem item = getCurrentItem();
                        item.setBaseRevision(response.fileMetadata.version);
                        item.setRemoteDeleted(response.fileMetadata.deleted);
                        item.setRemoteTimestamp(response.fileMetadata.lastModified);
                        item.setRemoteSize(response.fileMetadata.size);

                        // With a conflict, the local fields, including the deleted flag, are set
                        // from the remote ones and the local content is reset. Without a conflict,
                        // only the remote fields change.
                        if (response.conflict) {
                            //Our delete failed due to conflict.
                            item.setRemoteRevision(item.getBaseRevision());
                            item.setLocalModified(false);
                            item.setLocalDeleted(item.getRemoteDeleted());
                            item.setLocalTimestamp(item.getRemoteTimestamp());
                            item.setLocalSize(item.getRemoteSize());
                            item.resetLocalToRemote();
                        }

                        // A failed save is reported as a session error, even when the server has
                        // already accepted the delete.
                        try {
                            item.save();
                            getListener().onSessionSucceeded(DeleteRemoteOperation.this);
                        } catch (IOException e) {
                            getListener().onSessionError(DeleteRemoteOperation.this, SessionError.General);
                        }
                    }
                }
        );
    }

    @Override
    public void start() {
        ApiClient
                .getInstance(context)
                .deleteFile(getCurrentItem().getName(), getCurrentItem().getRemoteRevision(), this);
    }
}
