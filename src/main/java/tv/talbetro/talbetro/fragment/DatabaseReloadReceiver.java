/*
 * Broadcast receiver that rebuilds the DownloadsFragment screen from the local database. It opens
 * one readable database, reloads the download lists, refreshes the counts and then space usage,
 * and closes the database afterwards.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import tv.talbetro.talbetro.database.DatabaseHelper;

class DatabaseReloadReceiver extends BroadcastReceiver {

    final DownloadsFragment fragment;

    DatabaseReloadReceiver(DownloadsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A fragment with no activity has no context for DatabaseHelper, so in that case the
        // broadcast is dropped.
        if (fragment.getActivity() != null) {
            SQLiteDatabase database = new DatabaseHelper(fragment.getActivity()).getReadableDatabase();
            fragment.loadDownloads(database);
            fragment.refreshCounts(database);
            fragment.refreshSpaceUsage();
            database.close();
        }
    }

}
