/*
 * Caches named items as numbered byte snapshots in a FileStore and keeps their metadata in an
 * in-memory map of CacheEntry records, which is written to "index.dat" after every change. create
 * and save write the new snapshot bytes first, then update and persist the index, and remove the
 * new snapshot again if persisting fails. Listeners hear about the change afterwards through the
 * main-looper Handler. Reads use the local snapshot when the item has one; otherwise they use the
 * Fetcher when a base revision exists and the item is not marked deleted remotely. Quota and usage
 * values live in a separately serialized object, "StorageAllowance.dat".
 */
package org.solrefen.mycpd.cache;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solrefen.mycpd.async.ParallelTask;
import org.solrefen.mycpd.gcm.BlockingSet;
import org.solrefen.mycpd.data.exception.FileAlreadyExistsException;
import org.solrefen.mycpd.storage.file.FileStore;
import org.solrefen.mycpd.storage.file.ItemQueue;
import org.solrefen.mycpd.storage.file.MutableSyncItem;
import org.solrefen.mycpd.storage.file.SyncItem;
import org.solrefen.mycpd.storage.file.SyncItem.DataCallback;
import org.solrefen.mycpd.storage.file.SyncItem.DataError;
import org.solrefen.mycpd.storage.file.SyncItem.StreamCallback;
import org.solrefen.mycpd.storage.file.SyncStore;

/**
 * SyncStore implementation that caches items on top of a given store and a
 * "download" function. The download itself is abstracted out behind
 * {@link Fetcher}.
 */
public class CacheManager implements SyncStore, SyncFile.FileHandler {
	/**
	 * Serialized on its own to StorageAllowance.dat; limit backs getQuota and setQuota, and
	 * warning backs getUsage and setUsage.
	 */
	private static class StorageAllowance implements Serializable {

		public Long limit;
		public Long warning;

	}

	/**
	 * Supplies item bytes from outside the cache, given the item's name and base revision, and
	 * reports the result through the callback rather than a return value.
	 */
	public interface Fetcher {
		void fetch(String key, Long revision, FetchCallback callback);
	}

	public interface FetchCallback {
		void onSuccess(byte[] data);

		void onFailure();
	}

	private final FileStore storage;
	private final Fetcher fetcher;
	private final StorageAllowance allowance;
	/**
	 * Name-to-entry map shared by all methods; putEntry, saveIndex and listNames synchronize on
	 * it, and it is assigned only in the constructor.
	 */
	private Map<String, CacheEntry> index;
	private ArrayList<SyncStore.Listener> listeners;
	/**
	 * Bound to the context's main looper, so the listener notifications posted by create and save
	 * run on the main thread.
	 */
	private Handler handler;
	/**
	 * The same BlockingSet instance is handed to every SyncFile built by openItem and getItem.
	 */
	private ItemQueue factory;

	/**
	 * The order matters: storage must be assigned before loadIndex and loadAllowance, because both
	 * read through it.
	 */
	public CacheManager(Context context, FileStore storage, Fetcher fetcher) {
		this.listeners = new ArrayList<SyncStore.Listener>();
		this.factory = new BlockingSet<>();
		this.handler = new Handler(context.getMainLooper());

		this.storage = storage;
		this.fetcher = fetcher;
		this.index = loadIndex();
		this.allowance = loadAllowance();
	}

	@Override
	public void setQuota(Long quota) {
		allowance.limit = quota;
		saveAllowance();
	}

	@Override
	public void setUsage(Long usage) {
		allowance.warning = usage;
		saveAllowance();
	}

	@Override
	public Long getQuota() {
		return allowance.limit;
	}

	@Override
	public Long getUsage() {
		return allowance.warning;
	}

	@Override
	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * A read failure and a null result both give an empty map, so a broken index file starts the
	 * cache empty instead of failing construction.
	 */
	private Map<String, CacheEntry> loadIndex() {
		Map<String, CacheEntry> index = null;
		try {
			index = (Map<String, CacheEntry>) storage.readObject("index.dat");
		} catch (IOException ignored) {
		}

		if (index == null) {
			index = new HashMap<String, CacheEntry>();
		}
		return index;
	}

	private void saveIndex() throws IOException {
		synchronized (index) {
			storage.writeObject(index, "index.dat");
		}
	}

	/**
	 * Write errors are only printed, so setQuota and setUsage keep the new value in memory even
	 * when it was not persisted.
	 */
	private void saveAllowance() {
		try {
			storage.writeObject(allowance, "StorageAllowance.dat");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An IOException and a null result both produce a fresh object whose limit and warning are
	 * null.
	 */
	private StorageAllowance loadAllowance() {
		StorageAllowance allowance = null;
		try {
			allowance = (StorageAllowance) storage
					.readObject("StorageAllowance.dat");
		} catch (IOException e) {
			e.printStackTrace();
			allowance = new StorageAllowance();
		}
		if (allowance == null) {
			Log.v("MTS", "need new storage");
			allowance = new StorageAllowance();
		} else {
			Log.v("MTS", "do not need new storage");

		}
		return allowance;
	}

	/**
	 * Returns a copy so callers such as save can change its fields without altering the indexed
	 * entry; the change takes effect only through putEntry.
	 */
	private CacheEntry getEntry(String name) {
		CacheEntry entry = index.get(name);
		if (entry != null) {
			entry = entry.copy();
		}

		return entry;
	}

	/**
	 * Puts the entry and persists the index under one lock. If persisting fails, the previous
	 * entry is restored, or the new key is removed, before the exception is rethrown, so memory
	 * matches what is on disk.
	 */
	private void putEntry(CacheEntry entry) throws IOException {
		synchronized (index) {
			CacheEntry existing = index.get(entry.key);
			index.put(entry.key, entry);

			try {
				saveIndex();
			} catch (IOException ex) {
				if (existing == null) {
					index.remove(entry.key);
				} else {
					index.put(existing.key, existing);
				}
				throw ex;
			}
		}
	}

	/**
	 * Reads the snapshot bytes in doInBackground and reports in onPostExecute, so the file read
	 * runs outside the caller's thread.
	 */
	private void fetchFromFile(final SyncFile file,
			final SyncItem.DataCallback callback) {
		new ParallelTask<Void, Void, Void>() {
			private byte[] data;
			// loaded tells a failed read apart from a successful one; data is cleared on failure.
			boolean loaded;

			@Override
			protected Void doInBackground(Void... params) {

				try {
					data = storage.readBytes(file.getName(), file.getSnapshot());
					loaded = true;
				} catch (IOException ex) {
					data = null;
					loaded = false;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (loaded) {
					callback.onData(data);
				} else {
					callback.onError(SyncItem.DataError.FailedToGetFromFile);
				}
			}

		}.executeCompat();
	}

	/**
	 * Requests the item's base revision from the Fetcher and maps success to onData and failure to
	 * FailedToGetFromNetwork.
	 */
	private void fetchFromNetwork(SyncFile file,
			final DataCallback callback) {
		fetcher.fetch(file.getName(), file.getBaseRevision(),
				new FetchCallback() {

					@Override
					public void onSuccess(byte[] data) {
						callback.onData(data);
					}

					@Override
					public void onFailure() {
						callback.onError(SyncItem.DataError.FailedToGetFromNetwork);
					}

				});
	}

	private boolean hasLocalCopy(SyncFile file) {
		return (file.getSnapshot() != null);
	}

	/**
	 * A remote copy is usable only when a base revision is known and the item is not marked
	 * deleted remotely.
	 */
	private boolean canFetchFromNetwork(SyncFile file) {
		return (file.getBaseRevision() != null)
				&& (!file.getRemoteDeleted());
	}

	/**
	 * Listeners get onItemCreating synchronously before anything is written, and onItemAdded later
	 * through the handler, only after the index has been saved.
	 */
	@Override
	public void create(SyncFile file) throws IOException {
		for (Listener listener : this.listeners) {
			listener.onItemCreating(file);
		}

		Long newSnapshot = null;
		boolean writtenSnapshot = false;
		if (file.isDataLoaded() && file.getData() != null) {
			// A created item always starts at snapshot 1, and only when data is loaded and non-null.
			newSnapshot = 1L;
		} else {
			newSnapshot = null;
		}

		if (newSnapshot != null) {
			storage.writeBytes(file.getData(), file.getName(), newSnapshot);
			writtenSnapshot = true;
		}

		// Every metadata field is taken from the SyncFile; version stays null when no bytes were
		// written.
		CacheEntry entry = new CacheEntry();
		entry.key = file.getName();
		entry.size = file.getRemoteRevision();
		entry.pinned = file.getLocalDeleted();
		entry.stale = file.getLocalModified();
		entry.lastAccessed = file.getLocalTimestamp();
		entry.sizeOnDisk = file.getBaseRevision();
		entry.dirty = file.getRemoteDeleted();
		entry.modified = file.getRemoteTimestamp();
		entry.encrypted = file.isRemoteDirty();
		entry.crc = file.getLocalSize();
		entry.checksum = file.getRemoteSize();
		entry.version = newSnapshot;

		try {
			putEntry(entry);
		} catch (IOException ex) {
			// With FileCacheStore, deleteVersion deletes the file for this version, removing the
			// snapshot just written.
			if (writtenSnapshot) {
				try {
					storage.deleteVersion(file.getName(), newSnapshot);
				} catch (IOException e) {
				}
			}
			throw ex;
		}

		// Copied to a final local so the posted Runnable can capture it.
		final String name = file.getName();

		handler.post(new Runnable() {

			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onItemAdded(name);
				}
			}
		});
	}

	/**
	 * Throws FileAlreadyExistsException if the name is already indexed; otherwise returns a new
	 * SyncFile that has been through tryCheckout.
	 */
	@Override
	public MutableSyncItem openItem(String name)
			throws FileAlreadyExistsException {
		if (getEntry(name) != null) {
			throw new FileAlreadyExistsException(name);
		}

		return new SyncFile(name, factory, this).tryCheckout();
	}

	/**
	 * Returns null for unknown names; otherwise the SyncFile is built from a copy of the entry.
	 */
	@Override
	public SyncItem getItem(String name) {
		CacheEntry entry = getEntry(name);
		if (entry == null) {
			return null;
		} else {
			return new SyncFile(entry, factory, this);
		}
	}

	/**
	 * The local snapshot takes priority over the network; when neither is available, NoData is
	 * reported synchronously on the caller's thread.
	 */
	@Override
	public void readData(final SyncFile file,
			final DataCallback callback) {
		if (hasLocalCopy(file)) {
			fetchFromFile(file, callback);
		} else if (canFetchFromNetwork(file)) {
			fetchFromNetwork(file, callback);
		} else {
			callback.onError(DataError.NoData);
		}
	}

	@Override
	public void readFile(final SyncFile file,
			final StreamCallback callback) {
		// new Handler() binds to the calling thread's looper, so readFile must be called on a
		// thread that has one; every callback below is posted through it.
		final Handler handler = new Handler();
		try {
			if (hasLocalCopy(file)) {
				// The stream is opened on the caller's thread and passed to onStream unread; this
				// method does not close it.
				final FileInputStream stream = storage.openStream(
						file.getName(), file.getSnapshot());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onStream(stream);
					}
				});
			} else if (canFetchFromNetwork(file)) {
				// On the network path, data arrives as bytes through onData rather than as a
				// stream, and any fetch error is reported as FailedToGetFromFile.
				readData(file, new DataCallback() {
					@Override
					public void onError(DataError type) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onError(DataError.FailedToGetFromFile);
							}
						});
					}

					@Override
					public void onData(final byte[] data) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onData(data);
							}
						});
					}
				});
			} else {
				// Thrown only to reach the catch below, so an item with neither a local nor a
				// remote copy ends in FailedToGetFromFile on the handler.
				throw new FileNotFoundException("File not availble on local disk");
			}
		} catch (FileNotFoundException ex) {
			// This also catches openStream failing when the snapshot file is absent.
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(DataError.FailedToGetFromFile);
				}
			});
		}
	}

	/**
	 * Works on a copy of the indexed entry, so the index changes only if putEntry succeeds.
	 */
	@Override
	public void save(SyncFile file) throws IOException {
		CacheEntry entry = getEntry(file.getName());

		Long newSnaphot = null;
		boolean writtenSnapshot = false;

		boolean deleteSnapshot = false;
		// There are three cases. Loaded non-null data gets the next snapshot number (none becomes
		// 1, 3 becomes 4) and is written. Data loaded as null with an existing snapshot keeps that
		// number and marks it for deletion. Anything else writes nothing and leaves version
		// unchanged.
		if (file.isDataLoaded() && file.getData() != null) {
			newSnaphot = (file.getSnapshot() == null) ? 1L
					: (file.getSnapshot() + 1L);
		} else if (file.isDataLoaded() && file.getSnapshot() != null) {
			newSnaphot = file.getSnapshot();
			deleteSnapshot = true;
		} else {
			newSnaphot = null;
		}

		if ((newSnaphot != null) && !deleteSnapshot) {
			storage.writeBytes(file.getData(), file.getName(), newSnaphot);
			writtenSnapshot = true;
		}

		entry.size = file.getRemoteRevision();
		entry.pinned = file.getLocalDeleted();
		entry.stale = file.getLocalModified();
		entry.lastAccessed = file.getLocalTimestamp();
		entry.sizeOnDisk = file.getBaseRevision();
		entry.dirty = file.getRemoteDeleted();
		entry.modified = file.getRemoteTimestamp();

		entry.encrypted = file.isRemoteDirty();
		entry.crc = file.getLocalSize();
		entry.checksum = file.getRemoteSize();
		// For example, with snapshot 3 and data loaded as null, version becomes null and file 3 is
		// deleted after the index is saved.
		if (deleteSnapshot) {
			entry.version = null;
		} else if (newSnaphot != null) {
			entry.version = newSnaphot;
		}

		try {
			putEntry(entry);
		} catch (IOException ex) {
			if (writtenSnapshot) {
				try {
					// Removes versions above the previous one. For example, after writing 4,
					// deleteNewerVersions(key, 3) deletes version 4 again.
					storage.deleteNewerVersions(file.getName(), newSnaphot - 1L);
				} catch (IOException e) {
				}
			}
			throw ex;
		}

		// Cleanup runs only after the index points at the new state, and its errors are ignored,
		// so a failure leaves extra files but a consistent index. For example, after writing 4,
		// deleteOlderVersions(name, 4) removes versions 1 to 3.
		try {

			if (deleteSnapshot) {
				storage.deleteVersion(file.getName(), newSnaphot);
			} else if (writtenSnapshot) {
				storage.deleteOlderVersions(file.getName(), newSnaphot);
			}
		} catch (IOException ex) {
		}

		final String name = file.getName();

		handler.post(new Runnable() {
			@Override
			public void run() {
				for (Listener listener : listeners) {
					listener.onItemSaved(name);
				}
			}
		});
	}

	/**
	 * Returns a copy of the names taken under the lock, so callers can iterate while the index
	 * changes.
	 */
	@Override
	public Collection<String> listNames() {
		synchronized (index) {
			return new ArrayList<String>(index.keySet());
		}
	}

	/**
	 * folder is used as a regular expression that must match the whole name, so "notes/" matches
	 * only the name "notes/" itself, while "notes/.*" matches everything under it.
	 */
	@Override
	public Collection<String> listNamesUnder(String folder) {
		Collection<String> names = listNames();
		ArrayList<String> matches = new ArrayList<String>();
		for (String name : names) {
			if (name.matches(folder)) {
				matches.add(name);
			}
		}
		return matches;
	}
}
