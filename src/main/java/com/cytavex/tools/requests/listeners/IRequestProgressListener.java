package com.cytavex.tools.requests.listeners;

/**
 * Told of download progress; returns the byte count of the next report, or -1 for none.
 */
public interface IRequestProgressListener {
	/**
	 * Byte counts. Returning -1 stops further progress reports.
	 */
	int onProgressChanged(int requestId, long downloaded, long total);
}
