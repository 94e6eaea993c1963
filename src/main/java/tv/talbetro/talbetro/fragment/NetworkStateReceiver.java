/*
 * Connectivity receiver for RadioPlayerFragment that acts only when the state changes, using
 * fragment.networkLost to remember the last state. When the network is lost, it clears playing,
 * shows the play icon, resets the visualizer and shows a no-internet dialog. When the network
 * returns and a channel is set, it shows the progress spinner in place of the button. A repeated
 * broadcast in the same state matches neither branch and does nothing.
 */
package tv.talbetro.talbetro.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.util.NetworkUtils;

class NetworkStateReceiver extends BroadcastReceiver {

    final RadioPlayerFragment fragment;

    NetworkStateReceiver(RadioPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the views change in this branch; no play request is sent from here.
        if (fragment.networkLost && NetworkUtils.isConnected(context)) {
            fragment.networkLost = false;
            if (fragment.channel != null) {
                try {
                    fragment.progressView.setVisibility(View.VISIBLE);
                    fragment.playPauseButton.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    new AlertDialog.Builder(fragment.getActivity())
                            .setMessage(R.string.error_video_not_found)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    e.printStackTrace();
                }
            }
        } else if (!fragment.networkLost && !NetworkUtils.isConnected(context)) {
            fragment.playing = false;
            fragment.playPauseButton.setImageResource(android.R.drawable.ic_media_play);
            fragment.networkLost = true;
            fragment.visualizerView.reset();
            new AlertDialog.Builder(context)
                    .setMessage(R.string.error_no_internet)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
