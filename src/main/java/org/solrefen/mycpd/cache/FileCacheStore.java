/*
 * Stores each key's data as files named key, a dot and a version number, all in one directory.
 * Serialized objects go to version 0, and byte snapshots go to the revision given. Older and newer
 * versions are found by listing the files whose names start with the key and parsing each file's
 * extension, as AppUtils.getFileExtension returns it, as a version number.
 */
package org.solrefen.mycpd.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.solrefen.mycpd.storage.file.FileStore;
import org.solrefen.mycpd.utils.AppUtils;

public class FileCacheStore implements FileStore {

	private final File directory;

	public FileCacheStore(File directory) {
		this.directory = directory;
	}

	/**
	 * For example, key "index.dat" with version 0 gives the file "index.dat.0".
	 */
	private File fileFor(String key, Long version) {
		String name = key + "." + version;
		return new File(directory, name);
	}

	/**
	 * Every file whose name starts with name is included, and each one's extension is parsed with
	 * Long.parseLong.
	 */
	private Collection<Long> listVersions(final String name) {
		String[] matches = directory.list((dir, filename) ->
				filename.startsWith(name));

		ArrayList<Long> versions = new ArrayList<Long> ();
		for (String match: matches) {
			String ext = AppUtils.getFileExtension(match);
			versions.add(Long.parseLong(ext));
		}
		return versions;
	}
	/**
	 * Returns null when the stored class cannot be found, because ClassNotFoundException is
	 * swallowed; a missing file surfaces as FileNotFoundException, which is an IOException.
	 */
	@Override
	public Object readObject(String key) throws IOException {
		File target = fileFor(key, 0L);
		FileInputStream is = null;
		ObjectInputStream ois = null;
		Object object = null;
		try {
			is = new FileInputStream(target);
			ois = new ObjectInputStream(is);
			object = ois.readObject();
		} catch (ClassNotFoundException e) {
		} finally {
			// Closing the ObjectInputStream also closes is; the second close then does nothing.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ignored) {

				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}
		return object;
	}

	@Override
	public void writeObject(Object object, String key) throws IOException {
		// Always writes version 0, so each key holds only the most recent object.
		File target = fileFor(key, 0L);

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(target);
			oos = new ObjectOutputStream(fos);

			oos.writeObject(object);
			oos.flush();
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException ex) {

				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {

				}
			}
		}
	}

	@Override
	public void deleteVersion(String key, long revision) throws IOException {
		File target = fileFor(key, revision);

		// A missing file counts as already deleted; only a failed delete of an existing file
		// throws.
		if (target.exists() && !target.delete()) {
			throw new IOException("Failed to delete file:" + key);
		}
	}

	/**
	 * FileOutputStream truncates any existing file for this revision before writing.
	 */
	@Override
	public void writeBytes(byte[] data, String key, long revision) throws IOException {
		File target = fileFor(key, revision);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(target);
			fos.write(data);
			fos.flush();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {

				}
			}
		}
	}

	/**
	 * Deletes only versions strictly below revision, so the given revision itself is kept.
	 */
	@Override
	public void deleteOlderVersions(String key, long revision) throws IOException {
		Collection<Long> versions = listVersions(key);
		for (Long version: versions){
			if (version < revision){
				deleteVersion(key, version);
			}
		}
	}

	/**
	 * Deletes only versions strictly above revision; CacheManager.save passes the previous
	 * snapshot number to remove a version it has just written.
	 */
	@Override
	public void deleteNewerVersions(String key, long revision) throws IOException {
		Collection<Long> versions = listVersions(key);
		for (Long version: versions){
			if (version > revision){
				deleteVersion(key, version);
			}
		}
	}

	/**
	 * The stream is closed in finally, whether reading succeeds or throws.
	 */
	@Override
	public byte[] readBytes(String key, long revision) throws IOException {
		FileInputStream fis = null;
		try {
			fis = openStream(key, revision);
			return AppUtils.readStream(fis);

		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {

				}
			}
		}
	}

	/**
	 * The caller owns the returned stream and must close it.
	 */
	@Override
	public FileInputStream openStream(String key, long revision)
			throws FileNotFoundException {
		File target = fileFor(key, revision);
		return new FileInputStream(target);
	}
}
