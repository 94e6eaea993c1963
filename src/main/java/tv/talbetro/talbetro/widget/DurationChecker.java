/*
 * Runnable that reads the video duration and asks the owner to retry while it is below 2. For
 * non-live video, it stores the duration, shows it as the end time and applies any pending seek.
 */
package tv.talbetro.talbetro.widget;

class DurationChecker implements Runnable {
    final PlayerControls owner;

    DurationChecker(PlayerControls s) {
        owner = s;
    }

    @Override
    public void run() {
        long dur = owner.videoView.getDuration();
        if (dur < 2) {
            owner.scheduleSeekRetry();
        } else if (!owner.live){
            owner.duration = dur;
            owner.endTimeText.setText(owner.formatTime(owner.duration));
            // Apply any pending seek position
            if (owner.pendingSeekPosition != 0) {
                // The pending position is in seek bar units, so it is scaled by the duration: max
                // 1000, pending 250 and duration 60000 seek to 15000.
                owner.videoView.seekTo(
                        (int)(owner.duration * ((double)owner.pendingSeekPosition / (double)owner.seekBar.getMax()))
                );
                owner.currentTimeText.setText(
                        owner.formatTime(
                                (long)(owner.duration * ((double)owner.pendingSeekPosition / (double)owner.seekBar.getMax()))
                        )
                );
                // Clearing the pending position keeps it from being applied again on a later run.
                owner.pendingSeekPosition = 0;
            }
        }
    }
}
