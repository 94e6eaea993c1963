/*
 * Checked exception with an optional message; the no-argument constructor passes an empty string
 * rather than null.
 */
package com.cytavex.tools.requests.exceptions;

public class FileIOException extends Exception {
	private static final long serialVersionUID = 3338828777492416076L;

	public FileIOException() {
		super("");
	}
	
	public FileIOException(String message) {
		super(message);
	}
}
