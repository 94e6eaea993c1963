/*
 * Turns RadioPlayerService status broadcasts into RadioPlayerFragment UI state. Each handled code
 * hides the spinner and shows the play/pause button. Code 21 sets playing, shows the pause icon
 * and starts the visualizer. Codes 22, 23 and 24 clear playing, show the play icon and reset the
 * visualizer, and 24 also shows a stream-not-found dialog. A missing extra reads as 0 and, like
 * any other unlisted code, changes nothing.
 */
package tv.talbetro.talbetro.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import tv.talbetro.talbetro.R;

class ServiceStateReceiver extends BroadcastReceiver {

    final RadioPlayerFragment fragment;

    ServiceStateReceiver(RadioPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Playback state codes reported by RadioPlayerService
        switch (intent.getIntExtra("extraServiceCallbackAction", 0)) {
            case 22:
                fragment.playing = false;
                fragment.playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                fragment.progressView.setVisibility(View.INVISIBLE);
                fragment.playPauseButton.setVisibility(View.VISIBLE);
                fragment.visualizerView.reset();
                break;
            // The only code that sets playing to true, so the fragment's next tap sends a stop.
            case 21:
                fragment.playing = true;
                fragment.playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
                fragment.progressView.setVisibility(View.INVISIBLE);
                fragment.playPauseButton.setVisibility(View.VISIBLE);
                fragment.visualizerView.start();
                break;
            case 23:
                fragment.playing = false;
                fragment.playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                fragment.progressView.setVisibility(View.INVISIBLE);
                fragment.playPauseButton.setVisibility(View.VISIBLE);
                fragment.visualizerView.reset();
                break;
            case 24:
                fragment.playing = false;
                new AlertDialog.Builder(fragment.getActivity())
                        .setMessage(R.string.error_stream_not_found)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                fragment.playPauseButton.setImageResource(android.R.drawable.ic_media_play);
                fragment.progressView.setVisibility(View.INVISIBLE);
                fragment.playPauseButton.setVisibility(View.VISIBLE);
                fragment.visualizerView.reset();
                break;
        }
    }
}
