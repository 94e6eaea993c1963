/*
 * On every broadcast it receives, clears MainActivity's downloadCallbackRegistered flag,
 * unregisters the activity's downloadKilledReceiver from its broadcast manager, then calls
 * syncMessages.
 */
package tv.talbetro.talbetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectivityReceiver extends BroadcastReceiver {

    final MainActivity activity;

    ConnectivityReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.downloadCallbackRegistered = false;
        activity.broadcastManager.unregisterReceiver(activity.downloadKilledReceiver);
        activity.syncMessages();
    }
}
