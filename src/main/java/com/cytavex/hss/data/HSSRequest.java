package com.cytavex.hss.data;

/**
 * An authentication step of the HSS session; type 0 is the connect request.
 */
public class HSSRequest {
	public final int type;

	public HSSRequest(int type) {
		this.type = type;
	}

	/** Name sent in the X-Lgy-Hss-Request header and used as request key. */
	public String getName() {
		return type == 0 ? "connect" : "request" + type;
	}
}
