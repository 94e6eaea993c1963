/*
 * Runs after a reconnect. A position of 0 is taken as lost playback: the player reloads and, for
 * non-live content with a saved position, seeks back to it. Otherwise live content reloads and
 * other content resumes.
 */
package tv.talbetro.talbetro.util;

import tv.talbetro.talbetro.widget.VideoView;

class SeekRestoreTask implements Runnable {
    final NetworkReceiver receiver;

    SeekRestoreTask(NetworkReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void run() {
        VideoView view = receiver.player.getVideoView();
        if (view.getCurrentPosition() == 0) {
            receiver.player.reload();
            if (!receiver.player.isLive() && receiver.savedPosition != 0) {
                view.seekTo(receiver.savedPosition);
            }
        } else {
            if (receiver.player.isLive()) {
                receiver.player.reload();
            } else {
                view.start(); // start the media
            }
        }
    }
}
