/*
 * Reloads the message list when a database-updated broadcast arrives. It skips broadcasts flagged
 * as deletions, because the fragment sends those itself after it has already updated its list.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MessageUpdateReceiver extends BroadcastReceiver {

    final MessagesFragment messagesFragment;

    MessageUpdateReceiver(MessagesFragment host) {
        messagesFragment = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra("extraMessageDeleted", false)) {
            messagesFragment.loadMessages(true);
        }
    }
}
