/*
 * Does the database side of delete-all. It opens a writable database, resets the message statuses
 * through the DAO, closes the database and then broadcasts that the database changed.
 */
package tv.talbetro.talbetro.fragment;

import android.database.sqlite.SQLiteDatabase;

import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.MessagingDao;

class DeleteAllRunnable implements Runnable {

    final MessagesFragment messagesFragment;

    DeleteAllRunnable(MessagesFragment host) {
        messagesFragment = host;
    }

    @Override
    public void run() {
        SQLiteDatabase database = new DatabaseHelper(messagesFragment.getActivity()).getWritableDatabase();
        MessagingDao database2 = new MessagingDao(database);
        database2.resetStatuses();
        database.close();
        // The broadcast is sent only after the reset is written and the connection is closed.
        messagesFragment.notifyDatabaseUpdated();
    }
}
