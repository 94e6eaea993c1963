package com.cytavex.hss;

/**
 * Runs processDownload for the captured download on whichever thread runs this, after a fixed 100
 * ms pause. An interrupted sleep still continues straight to processing.
 */
final class HSSDownloadManager$2 implements Runnable {
    final HSSDownloadManager manager;
    final long delayMillis;
    final HSSDownload download;

    HSSDownloadManager$2(final HSSDownloadManager manager, final HSSDownload download) {
        this.manager = manager;
        delayMillis = 100L;
        this.download = download;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        manager.processDownload(download);
    }
}
