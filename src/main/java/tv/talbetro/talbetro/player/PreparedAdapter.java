/*
 * Passes the engine's prepared callback to the app's prepared listener, handing over the wrapper
 * so the listener works through the Player interface.
 */
package tv.talbetro.talbetro.player;

import android.media.MediaPlayer;

class PreparedAdapter implements MediaPlayer.OnPreparedListener {
    final HssMediaPlayer player;
    final Player.PreparedListener listener;

    PreparedAdapter(HssMediaPlayer player, Player.PreparedListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
            listener.onPrepared(player);
    }
}
