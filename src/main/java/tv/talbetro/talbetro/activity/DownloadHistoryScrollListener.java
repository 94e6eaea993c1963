package tv.talbetro.talbetro.activity;

import android.support.v7.widget.RecyclerView;

/**
 * Loads the next history page when the list is scrolled to its last item and more pages remain.
 */
class DownloadHistoryScrollListener extends RecyclerView.OnScrollListener {
    final DownloadHistoryActivity activity;

    DownloadHistoryScrollListener(DownloadHistoryActivity activity) {
        this.activity = activity;
    }

    /**
     * The loading flag keeps repeated scroll events from requesting the same page twice. With an
     * empty list both sides are -1, so the next page is still requested.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (!activity.loading && activity.currentPage < activity.lastPage
                && activity.layoutManager.findLastVisibleItemPosition() >= activity.layoutManager.getItemCount() - 1) {
            activity.loadNextPage();
        }
    }
}
