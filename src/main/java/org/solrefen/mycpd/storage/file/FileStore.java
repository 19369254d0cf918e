package org.solrefen.mycpd.storage.file;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The byte, delete and timestamp methods take milliseconds since the epoch together with the name;
 * readObject and writeObject do not.
 */
public interface FileStore {

	Object readObject(String filename) throws IOException;
	void writeObject(Object object, String filename) throws IOException;

    void setTimestamp(String key, long millisecondsSinceEpoch) throws IOException;

    void writeBytes(byte[] object, String filename, long millisecondsSinceEpoch) throws IOException;
	void delete(String filename, long millisecondsSinceEpoch) throws IOException;
	void markDeleted(String key, long millisecondsSinceEpoch) throws IOException;

	byte[] readBytes(String filename, long millisecondsSinceEpoch) throws IOException;
	/**
	 * Declares FileNotFoundException rather than the broader IOException.
	 */
	FileInputStream openStream(String filename, long millisecondsSinceEpoch) throws FileNotFoundException;
}
