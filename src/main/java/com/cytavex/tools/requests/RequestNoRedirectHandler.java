/*
 * Stops the HTTP client from following redirects by reporting that no response is a redirect, so
 * redirect responses reach the caller unchanged.
 */
package com.cytavex.tools.requests;

import org.apache.http.HttpResponse;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

/**
 * This class is used to disable automatic redirection handling
 */
public class RequestNoRedirectHandler implements RedirectHandler {

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) {
		return null;
	}

	@Override
	public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
		// Returning false for every response means getLocationURI is never needed to pick a
		// target.
		return false;
	}
}
