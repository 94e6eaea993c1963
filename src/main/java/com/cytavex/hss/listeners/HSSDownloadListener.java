package com.cytavex.hss.listeners;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

/**
 * Receives the changes of every download of the HSSDownloadManager.
 */
public interface HSSDownloadListener {
	void onDownloadErrorChanged(HSSDownload download, HSSDownloadError error);
	/** Progress is given in percent, from 0 to 100; time is the estimated remaining time in ms. */
	void onDownloadProgressChanged(HSSDownload download, long size, long time, double progress);
	void onDownloadStateChanged(HSSDownload download, HSSDownloadState state);
	void onDownloadStatusChanged(HSSDownload download, HSSDownloadStatus status);
}
