/*
 * Listens for connectivity broadcasts while registered and reacts in one of two ways. A change of
 * network name, when a listener is set, is reported to it and ends handling of that broadcast.
 * Otherwise, unless the player is casting, a drop records the player's position and a reconnect
 * schedules SeekRestoreTask, which reads player and savedPosition from this object.
 */
package tv.talbetro.talbetro.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import tv.talbetro.talbetro.widget.PlayerControls;

public class NetworkReceiver extends BroadcastReceiver {
    int savedPosition;

    PlayerControls player;
    private Context context;
    private String networkName;
    private boolean networkLost;
    private boolean registered;
    private NetworkChangeListener listener;

    public NetworkReceiver(Activity caller, PlayerControls player) {
        this.context = caller;
        this.player = player;
    }

    public NetworkReceiver(Activity caller, PlayerControls player, NetworkChangeListener listener) {
        this.context = caller;
        this.player = player;
        this.listener = listener;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void register() {
        if (!registered) {
            registered = true;
            context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            if (NetworkUtils.isConnected(context)) {
                String newNetNam = NetworkUtils.getNetworkName();
                // On the first register networkName is still null, so the name is only recorded,
                // not reported.
                if (listener != null && networkName != null) {
                    if (!newNetNam.equalsIgnoreCase(networkName)) {
                        listener.onNetworkChanged();
                    }
                }
                networkName = newNetNam;
            }
        }
    }

    public void unregister() {
        registered = false;
        // Must follow register(); Android throws if the receiver is not registered.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null && NetworkUtils.isConnected(context)) {
            String newNetwork = NetworkUtils.getNetworkName();
            // equalsIgnoreCase(null) is false, so a broadcast before any name was recorded counts
            // as a change.
            if (!newNetwork.equalsIgnoreCase(networkName)) {
                networkLost = false;
                listener.onNetworkChanged();
                networkName = newNetwork;
                return;
            }
        }
        if (!player.isCasting()) {
            if (networkLost && NetworkUtils.isConnected(context)) {
                networkLost = false;
                // The Handler binds to the thread running onReceive, normally the main thread, and
                // runs the restore 100 ms later.
                new Handler().postDelayed(new SeekRestoreTask(this), 100);
            } else if (!networkLost && !NetworkUtils.isConnected(context)) {
                savedPosition = player.getVideoView().getCurrentPosition();
                networkLost = true;
            }
        }
    }

    public interface NetworkChangeListener {
        public void onNetworkChanged();
    }
}
