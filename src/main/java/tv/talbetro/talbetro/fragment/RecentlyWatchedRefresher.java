/*
 * Runnable posted by RecentlyWatchedFragment; when it runs, it passes the fragment's activity to
 * RecentlyWatchedFragment2.notifyCallback, but only if the fragment still has an activity.
 */
package tv.talbetro.talbetro.fragment;

class RecentlyWatchedRefresher implements Runnable {

    final RecentlyWatchedFragment fragment;

    RecentlyWatchedRefresher(RecentlyWatchedFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.getActivity() != null) {
            RecentlyWatchedFragment2.notifyCallback(fragment.getActivity());
        }
    }
}
