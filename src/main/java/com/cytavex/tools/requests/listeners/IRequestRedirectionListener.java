package com.cytavex.tools.requests.listeners;

/**
 * Asked whether a redirection may be followed.
 */
public interface IRequestRedirectionListener {
	/**
	 * Returning false stops the request from following url.
	 */
	boolean onRedirectionPossible(int requestId, int redirectCount, String url);
}
