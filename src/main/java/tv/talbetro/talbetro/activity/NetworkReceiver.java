/*
 * On every broadcast it receives, asks the owning MainActivity to update its message count; the
 * intent itself is never read.
 */
package tv.talbetro.talbetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class NetworkReceiver extends BroadcastReceiver {

    final MainActivity activity;

    NetworkReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.updateMessageCount();
    }
}
