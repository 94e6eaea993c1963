package tv.talbetro.talbetro.activity;

import android.view.View;

/**
 * The error snackbar's retry: loads the download history again.
 */
class DownloadHistoryRefreshListener implements View.OnClickListener {
    final DownloadHistoryActivity activity;

    DownloadHistoryRefreshListener(DownloadHistoryActivity activity) {
        this.activity = activity;
    }

    /**
     * The clicked view is ignored; a retry always reloads the history from the start.
     */
    @Override
    public void onClick(View view) {
        activity.loadHistories();
    }
}
