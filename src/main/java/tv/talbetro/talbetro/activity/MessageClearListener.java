/*
 * Dialog click handler that sets the shown message's status to 0 in the local database, starts
 * SyncMessageStatusService, then leaves the screen through onBackPressed.
 */
package tv.talbetro.talbetro.activity;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.MessagingDao;
import tv.talbetro.talbetro.service.SyncMessageStatusService;

class MessageClearListener implements DialogInterface.OnClickListener {
    final MessageActivity activity;

    MessageClearListener(MessageActivity messageActivity) {
        this.activity = messageActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        DatabaseHelper databaseHelper = new DatabaseHelper(this.activity);
        // A fresh helper and writable database are opened on each click and closed right after the
        // single status update.
        SQLiteDatabase writableDatabase = databaseHelper.getWritableDatabase();
        new MessagingDao(writableDatabase).updateStatus(this.activity.message.id, 0);
        writableDatabase.close();
        SyncMessageStatusService.start(this.activity);
        this.activity.onBackPressed();
    }
}
