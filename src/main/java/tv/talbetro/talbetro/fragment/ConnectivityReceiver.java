package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.talbetro.talbetro.util.NetworkUtils;

/**
 * Replays the fragment's pending page once the network is back, then stops watching, so it fires
 * only once.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    final BasePlayerFragment owner;

    ConnectivityReceiver(BasePlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            owner.onStatusChanged(owner.pageType);
            // Unregisters only while the flag says registered, as unregistering twice throws. Both
            // flags are cleared so the watch counts as stopped.
            if (owner.connectivityRegistered) {
                owner.connectivityRegistered = false;
                owner.connectivityWatching = false;
                owner.getActivity().unregisterReceiver(this);
            }
        }
    }
}
