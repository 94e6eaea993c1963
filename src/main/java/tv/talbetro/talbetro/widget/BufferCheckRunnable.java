/*
 * Runnable that hides the owner's progress bar once the video reports any buffered data, and
 * otherwise calls scheduleProgressUpdate on the owner.
 */
package tv.talbetro.talbetro.widget;

class BufferCheckRunnable implements Runnable {
    final PlayerControls owner;

    BufferCheckRunnable(PlayerControls controls) {
        owner = controls;
    }

    @Override
    public void run() {
        if (owner.videoView.getBufferPercentage() > 0) {
            owner.hideProgressBar();
        } else {
            owner.scheduleProgressUpdate();
        }
    }
}
