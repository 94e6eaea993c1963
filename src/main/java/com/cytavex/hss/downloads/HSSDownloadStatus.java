package com.cytavex.hss.downloads;

/**
 * Transient progress step of a download.
 */
public enum HSSDownloadStatus {
	STATUS_INIT, STATUS_PREPARING, STATUS_RETRIEVING_INFOS, STATUS_RETRIEVING_LICENSE, STATUS_DOWNLOADING, STATUS_FINISHED
}
