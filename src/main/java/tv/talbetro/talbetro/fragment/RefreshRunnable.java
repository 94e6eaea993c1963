/*
 * Runnable whose only job, each time it runs, is refreshing DownloadsFragment's space usage.
 */
package tv.talbetro.talbetro.fragment;

class RefreshRunnable implements Runnable {

    final DownloadsFragment fragment;

    RefreshRunnable(DownloadsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.refreshSpaceUsage();
    }

}
