/*
 * Passes engine errors to the app's error listener, with one exception for download playback.
 */
package tv.talbetro.talbetro.player;

import android.media.MediaPlayer;

class ErrorAdapter implements MediaPlayer.OnErrorListener {
    final HssMediaPlayer player;
    final Player.ErrorListener listener;

    ErrorAdapter(HssMediaPlayer player, Player.ErrorListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // A download whose position now reads 0, after a nonzero position was recorded, is treated
        // as finished. Completion fires and the error counts as handled.
        if (player.downloadId != -1 && player.getPosition() == 0 && player.lastPosition != 0) {
            player.completionListener.onCompletion(player);
            return true;
        }

        return listener.onError(player, what, extra);
    }
}
