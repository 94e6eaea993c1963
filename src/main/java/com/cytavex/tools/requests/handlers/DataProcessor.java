package com.cytavex.tools.requests.handlers;

/**
 * Consumes a response body while it is read.
 */
public interface DataProcessor {
	void prepare();
	/**
	 * Only the len bytes starting at off are the new data.
	 */
	void onMoreDataAvailable(byte[] buf, int off, int len);
	void onEndReached();
	void onErrorReading();
}
