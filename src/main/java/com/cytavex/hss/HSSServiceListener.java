package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Movie;

import java.util.ArrayList;

/**
 * Receives the results of the HSSServiceManager calls.
 */
public interface HSSServiceListener {
	/**
	 * Every result callback carries an HSSError next to its values.
	 */
	void onActivateDeviceResult(int code, HSSError error, String[] payload, String right);
	void onRegisterDeviceResult(int code, HSSError error);
	void onHSSTokenReceived(String contentId, String token, HSSError error);
	void onDeactivateDeviceResult(int code, HSSError error, String right);
	void onDeactivateAndActivateDeviceResult(int code, HSSError error, String[] payload, String right);
	void onCatalogReceived(ArrayList<Movie> movies, HSSError error);
	void onHeartBitComplete(long time, int code, HSSError error, String line2);
}
