/*
 * Holds the method code, path, service name, body bytes, parameter and header maps, tag and flag
 * bits of one request. The constructor sets all of them together, and the fields stay
 * package-visible and mutable.
 */
package com.cytavex.hss;

import java.util.HashMap;

final class PendingRequest {
	String path = null;
	int method = 0;
	String service = null;
	byte[] body = null;
	HashMap<String, String> params = null;
	HashMap<String, String> headers = null;
	String tag = null;
	int flags = 0;
	
	PendingRequest(int method, String path, String service, byte[] body, HashMap<String, String> params, String tag, HashMap<String, String> headers, int flags) {
		this.method = method;
		this.path = path;
		this.service = service;
		this.body = body;
		this.params = params;
		this.tag = tag;
		this.headers = headers;
		this.flags = flags;
	}
}
