/*
 * Dialog button handler that passes a confirmed delete-all choice to the owning messages fragment;
 * it does not check which button was pressed.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;

class DeleteAllClickListener implements DialogInterface.OnClickListener {

    final MessagesFragment messagesFragment;

    DeleteAllClickListener(MessagesFragment host) {
        messagesFragment = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int button) {
        messagesFragment.deleteAllMessages();
    }
}
