/*
 * Runnable that asks the service's download manager to unpause one download; the item's downloadId
 * is read when it runs, not when it is created.
 */
package tv.talbetro.talbetro.service;

import tv.talbetro.talbetro.model.DownloadItem;

/**
 * Task for unpausing a download.
 */
class UnpauseDownloadTask implements Runnable {
    final DownloadVideoService downloadService;
    final DownloadItem download;

    UnpauseDownloadTask ( DownloadVideoService downloadService, DownloadItem download ) {
        this.downloadService = downloadService;
        this.download = download;
    }

    @Override
    public void run () {
        downloadService.downloadManager.unpauseDownload ( download.downloadId );
    }
}
