package org.solrefen.mycpd.storage.file;

import java.util.Collection;

import org.solrefen.mycpd.data.exception.FileAlreadyExistsException;

public interface SyncStore {

	/**
	 * Added and saved events carry only the name, while onItemCreating carries the item itself,
	 * before a new item is written.
	 */
	interface Listener {
		
		void onItemAdded(String name);

		void onItemCreating(MutableSyncItem item);

		void onItemSaved(String name);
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
