/*
 * Keeps the local and remote bookkeeping for one synced item, plus optional in-memory data, and
 * works out a sync state from those fields. Revisions, deletion and change flags, timestamps,
 * sizes and a snapshot number are all held here. Reading, creating and saving are passed to a
 * FileHandler. Exclusive access goes through an ItemQueue: checkout and tryCheckout return a copy
 * marked checked out, and release gives it back. Equality and hashing use the name alone.
 */
package org.solrefen.mycpd.cache;

import java.io.IOException;
import java.util.Date;

import org.solrefen.mycpd.async.ParallelTask;
import org.solrefen.mycpd.storage.file.ItemQueue;
import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.storage.file.SyncItem;

public class SyncFile implements MutableSyncItem {

	/**
	 * Does the actual I/O for a SyncFile. If getItem finds no stored item for a name, checkout
	 * copies this item instead.
	 */
	protected interface FileHandler {

		void readFile(SyncFile syncFile, SyncItem.StreamCallback callback);

		void readData(SyncFile syncFile, SyncItem.DataCallback callback);

		void create(SyncFile syncFile) throws IOException;

		void save(SyncFile syncFile) throws IOException;

		SyncItem getItem(String name);
	}

	/**
	 * Set only on copies returned by checkout or tryCheckout, and cleared by release.
	 */
	private boolean checkedOut;
	private byte[] data;
	/**
	 * Tells never-loaded apart from loaded-but-null: resetLocalToRemote sets this true but leaves
	 * data null.
	 */
	private boolean dataLoaded = false;
	private final String name;
	private final ItemQueue queue;
	private final FileHandler handler;

	/**
	 * True for items built from a name alone and false for items restored from a CacheEntry;
	 * copies keep the value.
	 */
	private boolean newItem;
	private Long remoteRevision;
	private Boolean localDeleted;
	private Boolean localModified;
	private Date localTimestamp;
	private Long localSize;
	private Long baseRevision;
	private Boolean remoteDeleted;
	private Date remoteTimestamp;
	private Long remoteSize;
	private boolean remoteDirty;
	private Long snapshot;

	public SyncFile(String key, ItemQueue queue, FileHandler handler) {
		this.name = key;
		this.queue = queue;
		this.handler = handler;
		this.newItem = true;
	} 

	/**
	 * Restores a stored item from a cache entry, so the result is not marked new.
	 */
	protected SyncFile(CacheEntry item, ItemQueue queue, FileHandler handler) {
		this(item.key, queue, handler);
		this.remoteRevision = item.size;
		this.localDeleted = item.pinned;
		this.localModified = item.stale;
		this.localTimestamp = item.lastAccessed;
		this.localSize = item.crc;
		this.baseRevision = item.sizeOnDisk;
		this.remoteDeleted = item.dirty;
		this.remoteTimestamp = item.modified;
		this.remoteSize = item.checksum;
		this.remoteDirty = item.encrypted;
		this.snapshot = item.version;
		this.newItem = false;
	}

	/**
	 * Copies the name, queue, handler and sync fields but not data, dataLoaded or checkedOut, so a
	 * copy starts unloaded and not checked out.
	 */
	private SyncFile(SyncFile o) {
		this(o.getName(), o.queue, o.handler);
		remoteRevision = o.remoteRevision;
		localDeleted = o.localDeleted;
		localModified = o.localModified;
		localTimestamp = o.localTimestamp;
		localSize = o.localSize;
		baseRevision = o.baseRevision;
		remoteDeleted = o.remoteDeleted;
		remoteTimestamp = o.remoteTimestamp;
		remoteSize = o.remoteSize;
		remoteDirty = o.remoteDirty;
		snapshot = o.snapshot;
		newItem = o.newItem;
	} 

	public SyncFile copy() {
		return new SyncFile(this);
	}

	public void setLocalDeleted(Boolean localDeleted) {
		this.localDeleted = localDeleted;
	}

	public void setRemoteRevision(Long remoteRevision) {
		this.remoteRevision = remoteRevision;
	}

	public void setLocalTimestamp(Date localTimestamp) {
		this.localTimestamp = localTimestamp;
	}

	/**
	 * checkout may wait on the queue, so it runs in doInBackground; the copy it stores is handed
	 * to the callback in onPostExecute.
	 */
	public void checkoutAsync(final CopyCallback callback) {
		new ParallelTask<Void, Void, Void>() {
			MutableSyncItem copy;

			@Override
			protected Void doInBackground(Void... voids) {
				copy = checkout();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				callback.onCheckedOut(copy);
			}
		}.executeCompat();
	}

	public void readData(DataCallback callback) {
		handler.readData(this, callback);
	}

	public void readFile(StreamCallback callback) {
		handler.readFile(this, callback);
	}

    /**
     * Only an IOException from save is turned into onFailure; other exceptions are not caught
     * here.
     */
    public void saveAsync(final Callback callback) {
        new ParallelTask<Void, Void, Void>() {
            boolean success;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    save();
                    success = true;
                } catch (IOException e) {
                    success = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (success) {
                    callback.onSuccess();
                } else {
                    callback.onFailure();
                }
            }
        }.executeCompat();
    }

    public void setRemoteDirty(boolean remoteDirty) {
		this.remoteDirty = remoteDirty;
	}

	/**
	 * Keeps localSize in step with the bytes: for example, a 3-byte array sets localSize to 3.
	 */
	public void setData(byte[] data) {
		if (data != null) {
			dataLoaded = true;
			this.data = data;
			localSize = Long.valueOf(data.length);
		} else {
			throw new IllegalArgumentException("Data cannot be null");
		}
	}

	public Long getLocalSize() {
		return localSize;
	}

	public void setLocalModified(Boolean localModified) {
		this.localModified = localModified;
	}

	public void setRemoteTimestamp(Date remoteTimestamp) {
		this.remoteTimestamp = remoteTimestamp;
	}

	public void setBaseRevision(Long baseRevision) {
		this.baseRevision = baseRevision;
	}

	public Long getRemoteSize() {
		return remoteSize;
	}

	public void setRemoteDeleted(Boolean remoteDeleted) {
		this.remoteDeleted = remoteDeleted;
	}

	public void setLocalSize(Long localSize) {
		this.localSize = localSize;
	}

	public void setRemoteSize(Long remoteSize) {
		this.remoteSize = remoteSize;
	}

	public boolean isCheckedOut() {
		return checkedOut;
	}

	/**
	 * Returns this item to the queue first, then clears the checked-out flag.
	 */
	public void release() {
		queue.release(this);
		checkedOut = false;
	}

	/**
	 * Compares by name only, so two copies with different sync fields are equal; hashCode hashes
	 * the same name to match.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		if (object instanceof SyncFile) {
			SyncFile file = (SyncFile) object;
			return name.equals(file.name);
		}

		return false;
	}

	public void create() throws IOException {
		handler.create(this);
	}

	public void save() throws IOException {
		handler.save(this);
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	public Long getRemoteRevision() {
		return remoteRevision;
	}

	public Boolean getLocalDeleted() {
		return localDeleted;
	}

	public Boolean getLocalModified() {
		return localModified;
	}

	public Date getLocalTimestamp() {
		return localTimestamp;
	}

	public Long getBaseRevision() {
		return baseRevision;
	}

	public Boolean getRemoteDeleted() {
		return remoteDeleted;
	}

	public Date getRemoteTimestamp() {
		return remoteTimestamp;
	}

	public boolean isRemoteDirty() {
		return remoteDirty;
	}

	/**
	 * The Boolean fields read on a branch must be non-null there, since unboxing null throws
	 * NullPointerException. Example: baseRevision 5, remoteRevision 7, localModified true,
	 * localDeleted false and remoteDeleted false pass the null checks and the equal-revision
	 * check, then return ConflictBothModified.
	 */
	public ItemState getState() {
		
		// See if file has ever been synced with the server
		if (baseRevision == null) {
			if (localDeleted) {
				return ItemState.OrphanedLocal;
			} else {
				return ItemState.NewLocalFile;
			}
		} else if (remoteRevision == null) {
			if (remoteDeleted) {
				return ItemState.RemoteDeleted;
			} else {
				return ItemState.NewRemoteFile;
			}
		}

		if (remoteRevision.equals(baseRevision)) {
			if (localModified) {
				if (localDeleted) {
					return ItemState.LocalDeleted;
				} else {
					return ItemState.LocalModified;
				}
			} else {
				return ItemState.InSync;
			}
		}

		// The revisions differ here. Without local changes, the remote flag decides. With local
		// changes, each local/remote deletion pair maps to one of four states, and three of them
		// are conflicts.
		if (!localModified) {
			if (remoteDeleted) {
				return ItemState.RemoteDeleted;
			} else {
				return ItemState.RemoteModified;
			}
		} else {
			if (localDeleted) {
				if (remoteDeleted) {
					return ItemState.BothDeleted;
				} else {
					return ItemState.ConflictLocalDeletedRemoteModified;
				}
			} else {
				if (remoteDeleted) {
					return ItemState.ConflictLocalModifiedRemoteDeleted;
				} else {
					return ItemState.ConflictBothModified;
				}
			}
		}
	}

	/**
	 * The queue is given the copy, not this item. The local checkedOut hides the field, and null
	 * means the queue refused.
	 */
	public MutableSyncItem tryCheckout() {
		SyncFile copy = copy();
		boolean checkedOut = queue.tryCheckout(copy);
		if (checkedOut) {
			copy.checkedOut = true;
			return copy;
		}
		return null;
	}

	/**
	 * Unlike tryCheckout, there is no refusal result; the copy is always marked checked out. The
	 * claim may wait for a sync pass that stores a newer state, so the copy is taken from the item
	 * as it stands after the wait.
	 */
	public MutableSyncItem checkout() {
		queue.checkout(this);
		// The handler's stored item may be newer than this one; if it returns null, this item is
		// copied instead.
		SyncFile current = (SyncFile) handler.getItem(name);
		SyncFile copy = (current != null ? current : this).copy();
		copy.checkedOut = true;
		return copy;
	}

	public Long getSnapshot() {
		return snapshot;
	}

	/**
	 * Marks data as loaded but empty and takes the remote size as the local size.
	 */
	public void resetLocalToRemote() {
		dataLoaded = true;
		data = null;
		localSize = remoteSize;
	}

	public boolean hasSnapshot() {
		return snapshot != null;
	}

	public boolean isDataLoaded() {
		return dataLoaded;
	}

	public byte[] getData() {
		return data;
	}
}
