/*
 * Mirrors the cast device's playback position on the owner's casting seek bar and time labels.
 */
package tv.talbetro.talbetro.widget;

import tv.talbetro.talbetro.util.CastMediaController;

/**
 * Moves the casting seek bar and times with the cast device's position.
 */
class CastProgressListener implements CastMediaController.ProgressCallback {
    final PlayerControls owner;

    CastProgressListener(PlayerControls controls) {
        owner = controls;
    }

    @Override
    public void onProgress(long position, long duration) {
        if (duration > 0) {
            // Multiplies before dividing to scale into the bar's range: position 30000 of 120000
            // with max 1000 gives 250. A zero duration skips this step.
            owner.seekBarCasting.setProgress((int) (position * owner.seekBarCasting.getMax() / duration));
            owner.castingEndTimeText.setText(owner.formatTime(duration));
        }
        owner.castingCurrentTimeText.setText(owner.formatTime(position));
    }
}
