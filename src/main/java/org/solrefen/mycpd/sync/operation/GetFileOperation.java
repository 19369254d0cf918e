/*
 * Brings the remote version of an item into local storage. start() downloads at the base revision
 * only when the item is remote dirty; otherwise it applies nothing and finishes synchronously.
 * Download results are posted to the operation's handler. There, a conflict updates only the
 * remote metadata, and any other result replaces the local copy and marks it in sync.
 */
package org.solrefen.mycpd.sync.operation;

import android.content.Context;

import java.io.IOException;

import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.network.responses.GetFileResponse;

public class GetFileOperation extends SyncOperation implements ResultCallback<GetFileResponse> {
    private final Context context;

    public GetFileOperation(
            final Context context,
            final MutableSyncItem item,
            final SessionListener listener
    ) {
        super(item, listener);
        this.context = context;
    }

    private void applyContent(final byte[] data) {
        final MutableSyncItem item = getCurrentItem();
        // Without data, the local copy is reset to remote instead of replaced. This is the path
        // start() takes when there is nothing to download.
        if (data != null) {
            item.setData(data);
        } else {
            item.resetLocalToRemote();
        }

        // After the content step, the local fields are copied from the remote ones, so the item
        // reads as unmodified at the current base revision. Saving comes last, so the listener
        // hears only after the write.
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
            getListener().onSessionSucceeded(GetFileOperation.this);
        } catch (IOException e) {
            getListener().onSessionError(GetFileOperation.this, SessionError.General);
        }
    }

    @Override
    public void onError(final ApiException.ErrorType error) {
        // Every API error maps to General.
        post(new Runnable() {
            @Override
            public void run() {
                getListener().onSessionError(GetFileOperation.this, SessionError.General);
            }
        });
    }

    @Override
    public void onSuccess(final GetFileResponse response) {
        post(new Runnable() {
            @Override
            public void run() {
                final MutableSyncItem item = getCurrentItem();

                // On conflict the local content and local fields are left untouched, so the item
                // keeps its local side with refreshed remote metadata.
                if (response.conflict) {
                    //Keep the remote metadata from the conflict response
                    item.setBaseRevision(response.fileMetadata.version);
                    item.setRemoteDeleted(response.fileMetadata.deleted);
                    item.setRemoteTimestamp(response.fileMetadata.lastModified);
                    item.setRemoteSize(response.fileMetadata.size);

                    //Save the file
                    saveItem();
                    return;
                }

                // A null data field takes the same reset path that start() takes without a
                // download.
                applyContent(response.data);
            }
        });
    }

    @Override
    public void start() {
        if (getCurrentItem().isRemoteDirty()) {
            ApiClient.getInstance(context).downloadFile(getCurrentItem().getName(),
                                                        getCurrentItem().getBaseRevision(), this);
        } else {
            applyContent(null);
        }
    }
}
