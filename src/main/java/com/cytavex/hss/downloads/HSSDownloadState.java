package com.cytavex.hss.downloads;

/**
 * Download state set by the user or the manager.
 */
public enum HSSDownloadState {
	WAITING, RUNNING, PAUSED
}
