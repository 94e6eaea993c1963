package tv.talbetro.talbetro.fragment;

/**
 * Hides the loading indicator of the host's channel fragment, which must be set by the time this
 * runs.
 */
class HideLoadingRunnable implements Runnable {

    final PlaybackHost host;

    HideLoadingRunnable(PlaybackHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.channelFragment.connectivityWatching.setLoading(false);
    }

}
