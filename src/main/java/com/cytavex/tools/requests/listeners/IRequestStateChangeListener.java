/*
 * Callbacks keyed by request id for a request's start, its failure with a RequestErrors value,
 * body and headers, and its completion.
 */
package com.cytavex.tools.requests.listeners;

import org.apache.http.Header;

import com.cytavex.tools.requests.handlers.RequestErrors;

public interface IRequestStateChangeListener {
     public void onRequestStarted(int requestId, String mUrl);
     public void onRequestError(int requestId, RequestErrors error, String url, byte[] response, Header[] headers);
     public void onRequestComplete(int requestId, byte[] response, String url, Header[] headers);
}
