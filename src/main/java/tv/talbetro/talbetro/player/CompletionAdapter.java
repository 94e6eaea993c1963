/*
 * Passes the engine's completion callback to the wrapper's stored completion listener, handing
 * over the wrapper instead of the raw media player.
 */
package tv.talbetro.talbetro.player;

import android.media.MediaPlayer;

class CompletionAdapter implements MediaPlayer.OnCompletionListener {
    final HssMediaPlayer player;

    CompletionAdapter(HssMediaPlayer hssMediaPlayer) {
        this.player = hssMediaPlayer;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        player.completionListener.onCompletion(player);
    }
}
