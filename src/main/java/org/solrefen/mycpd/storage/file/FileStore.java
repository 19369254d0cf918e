package org.solrefen.mycpd.storage.file;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The byte and delete methods take a version number together with the name; readObject and
 * writeObject do not.
 */
public interface FileStore {

	Object readObject(String filename) throws IOException;
	void writeObject(Object object, String filename) throws IOException;

    void deleteVersion(String key, long version) throws IOException;

    void writeBytes(byte[] object, String filename, long version) throws IOException;
	void deleteOlderVersions(String filename, long version) throws IOException;
	void deleteNewerVersions(String key, long version) throws IOException;

	byte[] readBytes(String filename, long version) throws IOException;
	/**
	 * Declares FileNotFoundException rather than the broader IOException.
	 */
	FileInputStream openStream(String filename, long version) throws FileNotFoundException;
}
