package com.cytavex.hss.listeners;

import com.cytavex.hss.data.HSSError;

/**
 * Receives the outcome of HSS service requests.
 */
public interface HSSRequestListener {
	/** Called with the decrypted response body and the tag given when the request was queued. */
	void onHSSRequestComplete(int requestId, byte[] response, String tag);
	/** Called when the request failed. */
	void onHSSRequestError(int requestId, HSSError error);
}
