/*
 * Checked exception holding an optional message; when created without arguments, its message is an
 * empty string, not null.
 */
package com.cytavex.tools.requests.exceptions;

public class NotEnoughSpaceException 
extends Exception {

	private static final long serialVersionUID = -90501954714759843L;

	public NotEnoughSpaceException() {
		super("");
	}
	
	public NotEnoughSpaceException(String message) {
		super(message);
	}
}
