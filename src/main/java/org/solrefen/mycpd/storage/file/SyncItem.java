/*
 * A read-only view of a synced item. It exposes local and remote revisions, flags, timestamps and
 * sizes, the ItemState worked out from them, data access through callbacks, and checkout to get a
 * writable MutableSyncItem.
 */
package org.solrefen.mycpd.storage.file;

import java.io.FileInputStream;
import java.util.Date;

public interface SyncItem { 

	enum DataError {
		NoData,
		FailedToGetFromFile,
		FailedToGetFromNetwork
	}

	/**
	 * Only the three Conflict constants pass true, so isConflict is false for every other state,
	 * BothDeleted included.
	 */
	enum ItemState {
		InSync,				OrphanedLocal,	 					NewLocalFile, 							NewRemoteFile, 
		LocalModified,   	RemoteModified,						LocalDeleted,							RemoteDeleted,
		BothDeleted,		ConflictBothModified(true), 		ConflictLocalModifiedRemoteDeleted(true),	ConflictLocalDeletedRemoteModified(true);
		
		private boolean conflict;
		
		ItemState() {
			this(false);
		}
		
		ItemState(boolean conflict) {
			this.conflict = conflict;
		}
		
		public boolean isConflict() {
			return conflict;
		}
	}

	interface DataCallback {

		void onError(DataError error);

		void onData(byte[] data);
	}

	/**
	 * Unlike DataCallback, this callback can receive either an open stream or raw bytes.
	 */
	interface StreamCallback {

		void onError(DataError error);

		void onStream(FileInputStream stream);

		void onData(byte[] bytes);
	}

	interface CopyCallback {
		void onCheckedOut(MutableSyncItem item);
	}

	void readData(DataCallback callback);

	void readFile(StreamCallback callback);

	void checkoutAsync(CopyCallback copyCallback);

	Long getRemoteSize();;

	String getName();

	Long getLocalSize();
	
	boolean hasSnapshot();

	Long getRemoteRevision();

	Boolean getLocalDeleted();

	Date getLocalTimestamp();

	Long getBaseRevision();

	Boolean getRemoteDeleted();

	Date getRemoteTimestamp();

	boolean isRemoteDirty();

	ItemState getState();

	MutableSyncItem tryCheckout(); // returns a copy or null if it could not be checked out

	MutableSyncItem checkout(); // returns a sync file

}
