/*
 * Same callbacks as IRequestStateChangeListener, except that error and completion also receive the
 * Request object; start still gets only the id and URL.
 */
package com.cytavex.tools.requests.listeners;

import org.apache.http.Header;

import com.cytavex.tools.requests.Request;
import com.cytavex.tools.requests.handlers.RequestErrors;

public interface IRequestStateChangeListener2 {
    public void onRequestStarted(int requestId, String mUrl);
    public void onRequestError(int requestId, RequestErrors error, String url, byte[] response, Header[] headers, Request request);
    public void onRequestComplete(int requestId, byte[] response, String url, Header[] headers, Request request);
}
