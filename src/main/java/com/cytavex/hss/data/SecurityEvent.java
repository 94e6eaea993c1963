package com.cytavex.hss.data;

/**
 * A security event sent to the application's HSSSecurityHandler: 3 data corruption or device id
 * change, 8 rooted device, 12 application refused by the server.
 */
public class SecurityEvent {
	private final int type;

	public SecurityEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
