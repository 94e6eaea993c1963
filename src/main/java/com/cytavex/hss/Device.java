package com.cytavex.hss;

/**
 * A device activated for the user.
 */
public class Device {
	public final String id;
	public final String name;
	public final long activationDate;

	/**
	 * Values are stored as given, with no null or range checks.
	 */
	public Device(String id, String name, long activationDate) {
		this.id = id;
		this.name = name;
		this.activationDate = activationDate;
	}
}
