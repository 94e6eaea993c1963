package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.talbetro.talbetro.model.DownloadItem;

/**
 * Hands each download progress broadcast of the download service to the fragment.
 */
class DownloadReceiver extends BroadcastReceiver {
    final BasePlayerFragment owner;

    DownloadReceiver(BasePlayerFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no extraDownload in the intent, the fragment receives null.
        owner.onStreamResolved((DownloadItem) intent.getParcelableExtra("extraDownload"));
    }
}
