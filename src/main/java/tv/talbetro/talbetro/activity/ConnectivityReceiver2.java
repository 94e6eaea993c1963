/*
 * Waits for connectivity on behalf of a BaseSessionActivity, and once a network is available it
 * replays the activity's pendingMode through onStateChanged.
 */
package tv.talbetro.talbetro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.talbetro.talbetro.util.NetworkUtils;

class ConnectivityReceiver2 extends BroadcastReceiver {
	final BaseSessionActivity activity;

	ConnectivityReceiver2(BaseSessionActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (NetworkUtils.isNetworkAvailable(context)) {
			activity.onStateChanged(activity.pendingMode);

			// The flag stops a second unregister, which would throw IllegalArgumentException for a
			// receiver that is no longer registered.
			if (activity.receiverRegistered) {
				activity.receiverRegistered = false;
				activity.unregisterReceiver(this);
			}
		}
	}
}
