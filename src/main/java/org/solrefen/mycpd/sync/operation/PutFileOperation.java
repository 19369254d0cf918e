/*
 * Uploads an item's local content and stores the server's answer. start() asks the item for its
 * data, and onData posts the upload. The read failure and the API callbacks both post their
 * reports to the operation's handler. On success the server metadata always becomes the remote
 * side, and the local side is marked in sync only when there was no conflict.
 */
package org.solrefen.mycpd.sync.operation;

import android.content.Context;

import java.io.IOException;

import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.storage.file.SyncItem;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.network.responses.PutFileResponse;

/**
 * Uploads local content. The data is read with readData, and the upload is sent against the
 * item's remote revision.
 */
public class PutFileOperation extends SyncOperation implements SyncItem.DataCallback, ResultCallback<PutFileResponse> {
    private final Context context;

    public PutFileOperation(
            final Context context,
            final MutableSyncItem item,
            final SessionListener listener
    ) {
        super(item, listener);
        this.context = context;
    }

    @Override
    public void onError(final SyncItem.DataError error) {
        post(new Runnable() {
            @Override
            public void run() {
                getListener().onSessionError(PutFileOperation.this, SessionError.General);
            }
        });
    }

    @Override
    public void onError(final ApiException.ErrorType errorType) {
        post(new Runnable() {
            @Override
            public void run() {
                SessionError error = SessionError.General;
                // HTTP 413 becomes StorageExceeded, the error the scheduler treats as hitting the
                // quota. Every other failure is General.
                if (errorType == ApiException.ErrorType.HttpResponse && errorType.getHttpCode() == 413) {
                    error = SessionError.StorageExceeded;
                }
                getListener().onSessionError(PutFileOperation.this, error);
            }
        });
    }

    @Override
    public void onSuccess(final PutFileResponse response) {
        post(new Runnable() {
            @Override
            public void run() {
                final MutableSyncItem item = getCurrentItem();

                item.setBaseRevision(response.fileMetadata.version);
                item.setRemoteDeleted(response.fileMetadata.deleted);
                item.setRemoteTimestamp(response.fileMetadata.lastModified);
                item.setRemoteSize(response.fileMetadata.size);

                // On conflict the local fields keep their values, including the modified flag.
                if (!response.conflict) {
                    item.setRemoteRevision(item.getBaseRevision());
                    item.setLocalModified(false);
                    item.setLocalDeleted(item.getRemoteDeleted());
                    item.setLocalTimestamp(item.getRemoteTimestamp());
                    item.setLocalSize(item.getRemoteSize());

                    // The local copy is reset to remote only when no remote change is pending;
                    // otherwise it is kept as it is.
                    if (!item.isRemoteDirty()) {
                        item.resetLocalToRemote();
                    }
                }

                // A failed save is reported as General even though the upload succeeded.
                try {
                    item.save();

                    getListener().onSessionSucceeded(PutFileOperation.this);
                } catch (IOException e) {
                    getListener().onSessionError(PutFileOperation.this, SessionError.General);
                }
            }
        });
    }

    @Override
    public void onData(final byte[] data) {
        post(new Runnable() {
            @Override
            public void run() {
                // The upload is posted back onto the operation's handler thread rather than run in
                // the readData callback.
                ApiClient.getInstance(context).uploadFile(getCurrentItem().getName(), getCurrentItem().getRemoteRevision(), data, PutFileOperation.this);
            }
        });
    }

    @Override
    public void start() {
        getCurrentItem().readData(this);
    }
}
