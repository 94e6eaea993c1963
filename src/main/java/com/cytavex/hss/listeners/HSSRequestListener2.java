package com.cytavex.hss.listeners;

import com.cytavex.hss.data.HSSError;
import com.cytavex.tools.requests.Request;

import java.util.Map;

/**
 * Like HSSRequestListener, with the url, the response headers and the underlying request.
 */
public interface HSSRequestListener2 {
	void onHSSRequestComplete(int requestId, byte[] response, String tag, String url, Map<String, String> headers, Request request);
	void onHSSRequestError(int requestId, HSSError error, byte[] body, String url, int statusCode, Map<String, String> headers, Request request);
}
