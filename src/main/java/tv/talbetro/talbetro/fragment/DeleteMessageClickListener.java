/*
 * Handles the confirmation to delete one message. It sets that message's status to 0 in the
 * database, starts the status sync service and broadcasts the change. It then removes the row from
 * the adapter and shows the empty view once no rows remain.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import tv.talbetro.talbetro.database.DatabaseHelper;
import tv.talbetro.talbetro.database.MessagingDao;
import tv.talbetro.talbetro.model.Message2;
import tv.talbetro.talbetro.service.SyncMessageStatusService;

class DeleteMessageClickListener implements DialogInterface.OnClickListener {

    final MessagesFragment messagesFragment;
    final int position;

    DeleteMessageClickListener(MessagesFragment host, int position) {
        messagesFragment = host;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        // The message is read before it is removed from the adapter. The position is the one
        // captured when the dialog was opened, so the list must not have changed since then.
        Message2 message = messagesFragment.messageAdapter.getItem(position);
        SQLiteDatabase database = new DatabaseHelper(messagesFragment.getActivity()).getWritableDatabase();
        MessagingDao database2 = new MessagingDao(database);
        database2.updateStatus(message.id, 0);
        database.close();
        SyncMessageStatusService.start(messagesFragment.getActivity());
        messagesFragment.notifyDatabaseUpdated();
        messagesFragment.messageAdapter.removeMessage(message, position);

        if (messagesFragment.messageAdapter.getItemCount() <= 0) {
            messagesFragment.noMessagesView.setVisibility(View.VISIBLE);
        }
    }
}
