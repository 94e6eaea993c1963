package com.cytavex.hss.exceptions;

/**
 * Thrown when no valid device identifier can be given.
 */
public class DeviceIdUnavailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceIdUnavailableException() {
		super("device id unavailable");
	}
}
