package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class LicenseKeyReceiver extends BroadcastReceiver {

    final ChannelDetailsFragment fragment;

    LicenseKeyReceiver(ChannelDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action type counts as 1, and only type 1 starts DRM playback with the received
        // license key.
        int actionType = intent.getIntExtra("extraActionType", 1);
        if (actionType == 1) {
            fragment.licenseKey = intent.getStringExtra("extraLicenseKey");
            fragment.connectivityWatching.startPlayback(fragment.channelItem.streamUrl, true,
                    fragment.channelItem.drmAssetId, fragment.licenseKey);
        }
    }

}
