/*
 * Runs on each connectivity broadcast while it is registered; when the network is back it resumes
 * the download sync step recorded in the service's retryState, and otherwise it stays registered
 * for the next broadcast.
 */
package tv.talbetro.talbetro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.talbetro.talbetro.util.NetworkUtils;

/**
 * Retries the pending download sync step once the network is available again.
 */

class DownloadSyncReceiver extends BroadcastReceiver {
    final DownloadSyncService service;

    DownloadSyncReceiver(DownloadSyncService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            // 2 resumes the count request and 1 the sync; any other value only clears the state
            // below.
            if (service.retryState == 2) {
                service.requestDownloadCount();
            } else if (service.retryState == 1) {
                service.syncDownloads();
            }
            // Unregistering through the service makes this a one-shot retry, and -1 records that
            // no step is pending.
            service.unregisterReceiver(this);
            service.retryState = -1;
        }
    }
}
