/*
 * Passes buffering progress from the media engine to the wrapper. It stores the percent, turns it
 * into buffering start and end info events for live playback, and then calls the optional
 * buffering listener.
 */
package tv.talbetro.talbetro.player;

import android.media.MediaPlayer;

class BufferingAdapter implements MediaPlayer.OnBufferingUpdateListener {
    final HssMediaPlayer player;

    BufferingAdapter(HssMediaPlayer hssMediaPlayer) {
        this.player = hssMediaPlayer;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        player.bufferPercent = percent;
        // For live playback any percent above 0 counts as buffering finished and only 0 counts as
        // started. For example, 35 sends BUFFERING_END.
        if (player.isLive) {
            if (percent > 0) {
                player.infoListener.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            } else {
                player.infoListener.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
            }
        }

        if (player.bufferingListener != null) {
            player.bufferingListener.onBuffering(player, percent);
        }
    }
}
