/*
 * Handles the local broadcast sent by RadioPlayerFragment.startPlayback and requestStatus. When
 * the intent carries a channel, it stores the channel and starts playback, either by broadcasting
 * a play intent to the running RadioPlayerService or by starting the service. It then logs the
 * listen and updates the title, thumbnail and loading views. An exception in that work shows a
 * not-found dialog. An intent without the extra makes it broadcast a stop to the service.
 */
package tv.talbetro.talbetro.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.analytics.AnalyticsEvents;
import tv.talbetro.talbetro.service.RadioPlayerService;

class RadioChannelReceiver extends BroadcastReceiver {

    final RadioPlayerFragment fragment;

    RadioChannelReceiver(RadioPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("extraRadioChannel")) {
            fragment.channel = intent.getParcelableExtra("extraRadioChannel");
            try {
                // If the service is already running, it gets the new URL by broadcast; otherwise
                // it is started with that URL.
                if (RadioPlayerService.isRunning) {
                    fragment.getActivity().sendBroadcast(RadioPlayerService.buildPlayIntent(fragment.channel.streamUrl));
                } else {
                    RadioPlayerService.startPlayer(fragment.getActivity(), fragment.channel.streamUrl, 0);
                }
                AnalyticsEvents.logRadioListen(fragment.getActivity(), fragment.channel.name, fragment.channel.category);
                // The spinner stays in place of the button until ServiceStateReceiver reports a
                // state.
                fragment.progressView.setVisibility(View.VISIBLE);
                fragment.playPauseButton.setVisibility(View.INVISIBLE);
                fragment.visualizerView.reset();
                fragment.titleView.setText(fragment.channel.name);
                fragment.imageLoader.displayImage(fragment.channel.imageUrl, fragment.thumbnailView);
            } catch (Exception e) {
                new AlertDialog.Builder(fragment.getActivity())
                        .setMessage(R.string.error_video_not_found)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                e.printStackTrace();
            }
        } else {
            fragment.getActivity().sendBroadcast(RadioPlayerService.buildStopIntent());
        }
    }
}
