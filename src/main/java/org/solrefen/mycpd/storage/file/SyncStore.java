package org.solrefen.mycpd.storage.file;

import java.util.Collection;

import org.solrefen.mycpd.data.exception.FileAlreadyExistsException;

public interface SyncStore {

	/**
	 * Added and removed events carry only the name, while updates carry the item itself.
	 */
	interface Listener {
		
		void onItemAdded(String name);

		void onItemUpdated(MutableSyncItem item);

		void onItemRemoved(String name);
	}

	void addListener(Listener listener);

	Long getQuota();

	void setQuota(Long quota);

	Long getUsage();

	void setUsage(Long maxSize);

	SyncItem getItem(String name);

	/**
	 * Throws FileAlreadyExistsException instead of returning an item.
	 */
	MutableSyncItem openItem(String name)
			throws FileAlreadyExistsException;

	Collection<String> listNames();

	Collection<String> listNamesUnder(String fromPath);

}
