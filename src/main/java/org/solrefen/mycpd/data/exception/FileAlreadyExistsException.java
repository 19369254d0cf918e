package org.solrefen.mycpd.data.exception;

/**
 * Thrown when a file with the given name already exists.
 */
public class FileAlreadyExistsException extends Exception {

	private String fileName;

	/**
	 * The name is kept on the exception as well as quoted inside the message.
	 */
	public FileAlreadyExistsException(String fileName) {
		super("File with name \"" + fileName + "\" already exists");

		this.fileName = fileName;
	}
}
