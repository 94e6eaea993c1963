/*
 * Applies download progress broadcasts to the DownloadsFragment screen, working directly on the
 * fragment's downloadingItems list, its currentDownloadViews rows and both adapters. Status 4
 * moves the item into the VOD or movie list, and statuses 5 and 6 only drop it. Each of those
 * three statuses then refreshes counts and space usage and returns. Any other status updates the
 * item's row, first reloading downloads from the database when no row exists yet.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.cytavex.hss.HSSDownload;

import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.model.DownloadItem;

class DownloadProgressReceiver extends BroadcastReceiver {

    final DownloadsFragment fragment;

    DownloadProgressReceiver(DownloadsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an attached activity there is nothing to update and no context for
        // DatabaseHelper, so the broadcast is ignored.
        if (fragment.getActivity() != null) {
            final DownloadItem downloadItem = intent.getParcelableExtra("extraDownload");
            // A missing percentage or status extra reads as 0, which leads to the progress path
            // below and also refreshes space usage.
            int percentage = intent.getIntExtra("extraPercentage", 0);
            int status = intent.getIntExtra("extraStatus", 0);


            // The status is copied onto each in-progress entry with the same downloadId before any
            // branch, so it is set even on entries removed just after.
            for (DownloadItem item : fragment.downloadingItems) {
                if (downloadItem.downloadId == item.downloadId) {
                    item.status = status;
                }
            }

            if (status == 4) {
                // Finished: move the item from the in-progress list to its downloaded list
                final View downloadView = fragment.currentDownloadViews.get(downloadItem.downloadId);
                // The row comes off the screen before the list cleanup, even if no list entry
                // matches below.
                fragment.currentDownloadsLayout.removeView(downloadView);

                // Only the first entry with the matching id is removed. The object added to an
                // adapter is the one read from the intent, not the list entry.
                for (int i = 0; i < fragment.downloadingItems.size(); i++) {
                    if (downloadItem.downloadId == fragment.downloadingItems.get(i).downloadId) {
                        fragment.downloadingItems.remove(i);
                        // Type 1 goes to the VOD adapter and any other type goes to movies. The
                        // chosen list is then scrolled to position 0.
                        if (downloadItem.type == 1) {
                            fragment.vodAdapter.addDownload(downloadItem);
                            fragment.downloadedVodList.scrollToPosition(0);
                        } else {
                            fragment.movieAdapter.addDownload(downloadItem);
                            fragment.downloadedMoviesList.scrollToPosition(0);
                        }
                        break;
                    }
                }

                // Hides the whole in-progress section once its last entry is gone.
                if (fragment.downloadingItems.isEmpty()) {
                    fragment.currentDownloadsLayout.setVisibility(View.GONE);
                }

                // Counts use a writable database opened and closed just for this step, and space
                // usage is refreshed after it closes.
                SQLiteDatabase database = new DatabaseHelper(fragment.getActivity()).getWritableDatabase();
                fragment.refreshCounts(database);
                database.close();
                fragment.refreshSpaceUsage();

                // Returning here skips the row update below, whose view has just been removed.
                return;
            } else if (status == 5 || status == 6) {
                // Stopped: only drop the item from the in-progress list
                final View downloadView = fragment.currentDownloadViews.get(downloadItem.downloadId);
                fragment.currentDownloadsLayout.removeView(downloadView);

                // Removes the entry by id the same way as above, but adds the item to neither
                // adapter.
                for (int i = 0; i < fragment.downloadingItems.size(); i++) {
                    if (downloadItem.downloadId == fragment.downloadingItems.get(i).downloadId) {
                        fragment.downloadingItems.remove(i);
                        break;
                    }
                }

                if (fragment.downloadingItems.isEmpty()) {
                    fragment.currentDownloadsLayout.setVisibility(View.GONE);
                }

                SQLiteDatabase database = new DatabaseHelper(fragment.getActivity()).getWritableDatabase();
                fragment.refreshCounts(database);
                database.close();
                fragment.refreshSpaceUsage();

                return;
            }

            // Update download progress
            if (status == 0) {
                // Status 0 also refreshes space usage here, then still goes on to the row update.
                fragment.refreshSpaceUsage();
            }

            // Both lookups are keyed by downloadId, and the manager's download may be null.
            HSSDownload download = fragment.downloadManager.getDownload(downloadItem.downloadId);
            View downloadView = fragment.currentDownloadViews.get(downloadItem.downloadId);

            // When no row exists yet for this id, reloading downloads from the database builds the
            // views, and the lookup is tried once more.
            if (downloadView == null) {
                SQLiteDatabase database = new DatabaseHelper(fragment.getActivity()).getWritableDatabase();
                fragment.loadDownloads(database);
                database.close();
                downloadView = fragment.currentDownloadViews.get(downloadItem.downloadId);
            }

            // Unless both the row and the manager's download exist, only the status copy above
            // takes effect.
            if (downloadView != null && download != null) {
                DownloadsFragment.DownloadViewHolder downloadViewHolder
                        = (DownloadsFragment.DownloadViewHolder) downloadView.getTag();

                // The bar takes the broadcast percentage as is, before updateDownloadRow fills in
                // the rest of the row.
                downloadViewHolder.progressBar.setProgress(percentage);
                fragment.updateDownloadRow(
                        downloadViewHolder,
                        download,
                        downloadItem
                );
            }
        }
    }

}
