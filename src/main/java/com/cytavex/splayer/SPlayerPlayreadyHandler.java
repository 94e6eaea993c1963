package com.cytavex.splayer;

/**
 * Lets the application handle PlayReady licence requests; true means it handled them.
 */
public interface SPlayerPlayreadyHandler {
	/**
	 * The StringBuffer arguments carry results back; false leaves the request to the player.
	 */
	boolean onPlayreadyLicenseRequest(String challenge, String url, StringBuffer response);
	boolean onPlayreadyLicenseNeeded(String header, StringBuffer url, StringBuffer customData);
}
