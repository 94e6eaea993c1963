/*
 * Tracks network bearer changes from connectivity and device-idle broadcasts and relays them to
 * registered listeners and the download manager. A single shared instance keeps the last bearer
 * code it delivered, a listener set, and a Handler that replays a broadcast later. When the bearer
 * code reads 0, onReceive schedules a replay two seconds later, up to three times after each OS
 * broadcast. A replay calls onReceive with a null context.
 */
package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receiver of connection changes, forwarding new bearer codes to registered listeners.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "ConnectionChangeReceiver";
    private static ConnectionChangeReceiver instance;
    // initial value of lastBearerCode is unrealistic
    int lastBearerCode = -1;
    /**
     * Keyed by the listener itself, so registering the same listener twice keeps one entry and
     * gives one callback per change.
     */
    private HashMap<ConnectionChangeListener, ConnectionChangeListener> listeners = new HashMap<ConnectionChangeListener, ConnectionChangeListener>();
    private Handler handler = null;
    /**
     * Counts the replays scheduled since the last OS broadcast; no more are scheduled once it
     * passes three.
     */
    private int deferredCheckCount = 0;

    public ConnectionChangeReceiver() {
        super();

        try {
            // Handler() binds to the constructing thread's looper and throws if there is none,
            // which leaves handler null so no replays are ever scheduled.
            handler = new Handler() {
                @Override
                public final void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    if (msg.what == 1) {
                        HSSLog.d(TAG, "will fake onReceive now");
                        onReceive(null, (Intent) msg.obj);
                    }
                }
            };
        } catch (Exception e) {
            HSSLog.e(TAG, "could not create handler: " + e.getMessage());
        }
    }

    /**
     * Listener of connexion changes.
     */
    public interface ConnectionChangeListener {
        void onNewBearerCode(int newCode);
    }

    public static ConnectionChangeReceiver getInstance() {
        if (instance == null)
            instance = new ConnectionChangeReceiver();

        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        HSSLog.i(TAG, "onReceive connection change " + (context == null ? "from Handler" : "from OS, deferredCheck=" + deferredCheckCount));

        // Drops any pending replay, so at most one is queued and a fresh broadcast replaces it.
        if (handler != null)
            handler.removeMessages(1);

        // Only real broadcasts reset the counter, while replays keep counting. Example: with
        // bearer 0 throughout, the counts go 1, 2, 3, each scheduling a replay, and the third
        // replay reaches 4 and schedules none.
        if (context != null)
            deferredCheckCount = 0;

        try {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                int bearerCode = HSSAgent.getConnectionManager().getBearerCode();

                // connection could not be being established
                // check again in 2 seconds
                if (bearerCode == 0 && ++deferredCheckCount <= 3 && handler != null) {
                    HSSLog.d(TAG, "check connection again in 2 seconds");
                    handler.sendMessageDelayed(handler.obtainMessage(1, intent), 2000);
                }

                // if connection is off, or new interface
                // notify the listeners and the download manager
                if (bearerCode == 6 || bearerCode != lastBearerCode) {
                    // Iterates a copy so a listener may unregister during its callback, and one
                    // listener throwing does not stop the rest.
                    ArrayList<ConnectionChangeListener> listenersCopy = new ArrayList<ConnectionChangeReceiver.ConnectionChangeListener>(listeners.values());
                    for (ConnectionChangeListener list : listenersCopy) {
                        try {
                            list.onNewBearerCode(bearerCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    HSSAgent.getDownloadManager().onConnectionChanged(bearerCode);

                    lastBearerCode = bearerCode;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                int bearerCode = HSSAgent.getConnectionManager().getBearerCode();

                // connection could not be being established
                // check again in 2 seconds
                if (bearerCode == 0 && ++deferredCheckCount <= 3 && handler != null) {
                    HSSLog.d(TAG, "doze mode changed, check connection again in 2 seconds");
                    handler.sendMessageDelayed(handler.obtainMessage(1, intent), 2000);
                }

                // The idle-mode path notifies only the download manager, on every such broadcast,
                // and leaves lastBearerCode unchanged.
                HSSAgent.getDownloadManager().onConnectionChanged(bearerCode);
            }

        } catch (Exception e) {

        }
    }

    public void registerListener(ConnectionChangeListener list) {
        listeners.put(list, list);
    }

    public void unregisterListener(ConnectionChangeListener list) {
        listeners.remove(list);
    }
}
