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
        // Only type 4, the license key as ChannelDetailsFragment2.broadcastLicenseKey sends it,
        // starts DRM playback; a missing action type counts as 1.
        int actionType = intent.getIntExtra("extraActionType", 1);
        if (actionType == 4) {
            fragment.licenseKey = intent.getStringExtra("extraLicenseKey");
            fragment.playerControls.loadProtectedVideo(fragment.channelItem.url, true,
                    fragment.channelItem.licenseUrl, fragment.licenseKey);
        }
    }

}
