/*
 * The writable side of a SyncItem. It has setters for the sync fields and the data, plus create,
 * save, saveAsync, and release for a copy obtained by checkout. Callback reports how saveAsync
 * went.
 */
package org.solrefen.mycpd.storage.file;

import java.io.IOException;
import java.util.Date;

public interface MutableSyncItem extends SyncItem {

	interface Callback {

		void onSuccess();

		void onFailure();
	}

	void setLocalDeleted(Boolean deleted);

	void setRemoteRevision(Long revision);

	void setLocalTimestamp(Date timestamp);

	void saveAsync(Callback callback);

	void setRemoteDirty(boolean b);

	void setData(byte[] data);

	void setLocalModified(Boolean modified);

	void setRemoteTimestamp(Date timestamp);

	void setBaseRevision(Long revision);

	void setRemoteDeleted(Boolean deleted);

	void setLocalSize(Long size);

	void setRemoteSize(Long size);

	boolean isCheckedOut();

	void create() throws IOException;

	void save() throws IOException;

	void release();

    void resetLocalToRemote();
}
