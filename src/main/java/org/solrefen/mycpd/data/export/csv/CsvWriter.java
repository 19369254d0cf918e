/*
 * Writes CSV text to a file path: open must come first, then fields and row ends, then flush and
 * close. Each field is followed by a comma, so a row of a and b comes out as "a","b", with a
 * trailing comma.
 */
package org.solrefen.mycpd.data.export.csv;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CsvWriter {
	private final String path;
	private final String fileName;
	private FileWriter writer;

	public CsvWriter(String path) {
		this.path = path;
		this.fileName = new File(path).getName();
	}

	private static String quote(String s) {
		return "\"" + (s != null ? s.replace("\"", "\"\"") : s) + "\"";
	}

	public void open() throws IOException {
		// A FileWriter on a path replaces any existing file there.
		writer = new FileWriter(path);
	}

	public void writeField(String value) throws IOException {
		if (value != null && value.length() > 0) {
			value = quote(value);
			writer.append(value + ",");
		} else {
			writer.append(",");
		}
	}

	/**
	 * Ends the row.
	 */
	public void endRow() throws IOException {
		writer.append("\n");
	}

	public void flush() throws IOException {
		writer.flush();
	}

	public void close() throws IOException {
		writer.close();
	}

	public String getPath() {
		return path;
	}
}
