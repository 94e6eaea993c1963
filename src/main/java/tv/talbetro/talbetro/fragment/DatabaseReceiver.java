/*
 * Reloads the given fragment's recently watched items of its itemType from the database on every
 * broadcast it receives, and hands them to the fragment's adapter, opening and closing the
 * database for each reload.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.RecentlyWatchedDao;

class DatabaseReceiver extends BroadcastReceiver {

    final RecentlyWatchedFragment2 fragment;

    DatabaseReceiver(RecentlyWatchedFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        fragment.adapter.setItems(new RecentlyWatchedDao(database).getItemsByType(fragment.itemType));
        database.close();
    }
}
