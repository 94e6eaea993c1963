/*
 * Passes player info events on for the owning VideoView. Codes 701 and 702 are also sent to its
 * buffering listener as buffering start and end. Every code then goes to its info listener. The
 * result is true when that listener returns true or the code is one of the two buffering codes.
 */
package tv.talbetro.talbetro.widget;

import tv.talbetro.talbetro.player.Player;

class InfoHandler implements Player.InfoListener {
    final VideoView videoView;

    InfoHandler(VideoView vv) {
        videoView = vv;
    }

    @Override
    public boolean onInfo(Player mp, int arg1, int arg2) {
        boolean isSpecialInfo = false;
        switch (arg1) {
            case /*BUFFERING_START*/701:
                isSpecialInfo = true;
                if (videoView.onBufferingListener != null) {
                    videoView.onBufferingListener.onBufferingStart(videoView.mediaPlayer);
                }
                break;
            case /*BUFFERING_END*/702:
                isSpecialInfo = true;
                if (videoView.onBufferingListener != null) {
                    videoView.onBufferingListener.onBufferingEnd(videoView.mediaPlayer);
                }
                break;
            default:
                break;
        }

        if (videoView.onInfoListener != null) {
            return videoView.onInfoListener.onInfo(videoView.mediaPlayer, arg1, arg2) || isSpecialInfo;
        }

        return isSpecialInfo;
    }
}
