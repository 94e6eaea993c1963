/*
 * Runnable that updates the seek bar, buffered progress and current time text from the video
 * position. It reposts the owner's progressUpdater after one second while the controls are visible
 * and no seek is in progress.
 */
package tv.talbetro.talbetro.widget;

import android.view.View;

class ProgressTicker implements Runnable {
    final PlayerControls owner;

    ProgressTicker(PlayerControls s) {
        owner = s;
    }

    @Override
    public void run() {
        // The duration is fetched lazily, and while it stays 0 nothing is updated or reposted.
        if (owner.duration == 0) {
            owner.duration = owner.videoView.getDuration();
        }
        if (owner.duration != 0 && owner.completed) {
            int position = owner.videoView.getCurrentPosition();
            owner.seekBar.setProgress(
                    (int) (((double) position / (double) owner.duration) * owner.seekBar.getMax()));
            // The buffer percentage is scaled to seek bar units: 40 percent of max 1000 gives 400.
            owner.seekBar.setSecondaryProgress(
                    owner.videoView.getBufferPercentage() * owner.seekBar.getMax() / 100);
            owner.currentTimeText.setText(owner.formatTime(position));
            if (owner.controlsLayout.getVisibility() == View.VISIBLE &&
                    !owner.seeking) {
                owner.handler.postDelayed(owner.progressUpdater, 1000L);
            }
        }
    }
}
