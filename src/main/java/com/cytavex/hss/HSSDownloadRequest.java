package com.cytavex.hss;

/**
 * A request the download manager sent for a download; the callback, if any, receives
 * {response, Request}.
 */
class HSSDownloadRequest {
	/**
	 * The type decides which optional fields are filled: segment only for segment requests,
	 * playlist for playlist and segment requests.
	 */
	enum RequestType {
		RequestTypeMain, RequestTypePlaylist, RequestTypeSegment, RequestTypeLicense
	}

	final RequestType type;
	final HSSDownload download;
	/**
	 * May be null. The Widevine licence path passes its result handler, while the PlayReady path
	 * registers null.
	 */
	final ParameterRunnable callback;
	/** Segment fetched by a RequestTypeSegment request. */
	HSSDownloadSegment segment;
	/** Playlist a RequestTypePlaylist or segment request belongs to. */
	HSSDownloadPlaylist playlist;

	HSSDownloadRequest(RequestType type, HSSDownload download, ParameterRunnable callback) {
		this.type = type;
		this.download = download;
		this.callback = callback;
	}
}
