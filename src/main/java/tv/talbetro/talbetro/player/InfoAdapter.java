package tv.talbetro.talbetro.player;

import android.media.MediaPlayer;

/**
 * Marks the player live on info code 514 when an alternate URL is set, then forwards.
 */
class InfoAdapter implements MediaPlayer.OnInfoListener {
    final HssMediaPlayer player;

    InfoAdapter(HssMediaPlayer hssMediaPlayer) {
        this.player = hssMediaPlayer;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (player.alternateUrl != null && what == 514) {
            player.isLive = true;
        }
        return player.infoListener.onInfo(player, what, extra);
    }
}
