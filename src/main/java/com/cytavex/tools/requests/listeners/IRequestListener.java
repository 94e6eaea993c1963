package com.cytavex.tools.requests.listeners;

import com.cytavex.tools.requests.Request;

/**
 * Told when a request changes state.
 */
public interface IRequestListener {
	/**
	 * newState is the state the request has just entered.
	 */
	void onRequestStateChanged(Request r, int newState);
}
