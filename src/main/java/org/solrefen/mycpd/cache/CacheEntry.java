/*
 * Serializable record of one cached item's metadata, kept by name in the index map that
 * CacheManager persists; copy() gives a field-by-field duplicate so an entry can be edited apart
 * from the indexed one until it is put back.
 */
package org.solrefen.mycpd.cache;

import java.io.Serializable;
import java.util.Date;

public class CacheEntry implements Serializable {
	public String key;
	public Long size;
	public Boolean pinned;
	public Boolean stale;
	public Date lastAccessed;
	public Long crc;
	public Long sizeOnDisk;
	public Boolean dirty;
	public Date modified;

	public Long checksum;
	public boolean encrypted;

	public Long version;

	/**
	 * The Date fields are copied by reference, not cloned, so changing a Date through the copy
	 * also changes it in the original.
	 */
	public CacheEntry copy() {
		CacheEntry copy = new CacheEntry();
		copy.key = key;
		copy.size = size;
		copy.pinned = pinned;
		copy.stale = stale;
		copy.lastAccessed = lastAccessed;
		copy.crc = crc;
		copy.sizeOnDisk = sizeOnDisk;
		copy.dirty = dirty;
		copy.modified = modified;
		copy.checksum = checksum;
		copy.encrypted = encrypted;
		copy.version = version;
		return copy;
	}
}
