/*
 * Moves the host fragment's poster onto the video view. It clears the host's two cast flags, then
 * runs two 500 ms animations side by side. One fades the poster from grayscale to full color. The
 * other translates and scales the poster to the video view's place and size, and the reveal-end
 * listener handles the finish.
 */
package tv.talbetro.talbetro.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

class TransitionRunnable2 implements Runnable {
    TransitionRunnable2(SongsFragment songsFragment, int[] startLocation) {
        this.host = songsFragment;
        this.startLocation = startLocation;
    }

    final SongsFragment host;
    final int[] startLocation;

    @Override
    public void run() {
        // Reads the video view's screen position when the task runs, so layout has to be done by
        // then.
        int[] endLocation = new int[2];
        host.videoView.getLocationOnScreen(endLocation);


        RevealEndListener revealEndListener = new RevealEndListener(this);
        SaturationListener saturationListener = new SaturationListener(this);

        host.resumeAfterCast = false;
        host.playingFromCast = false;

        // This animates a plain 0 to 1 fraction and changes no view property itself. The
        // saturation listener reads the fraction on each frame.
        ValueAnimator saturationAnimator = ObjectAnimator.ofFloat(0f, 1f);
        saturationAnimator.setDuration(500);
        saturationAnimator.addUpdateListener(saturationListener);
        // Runs at the same time as the poster move below. Each scale is a ratio of video size to
        // poster size, e.g. a 1280 px wide video view and a 320 px poster give scaleX 4.
        saturationAnimator.start();

        // move the poster onto the video view's place and size
        host.posterView.animate()
                .translationY(endLocation[1] - startLocation[1])
                .translationX(endLocation[0])
                .scaleX((float) (host.videoView.getMeasuredWidth()) / (float) host.posterView.getMeasuredWidth())
                .scaleY((float) (host.videoView.getMeasuredHeight()) / (float) host.posterView.getMeasuredHeight())
                .setListener(revealEndListener)
                .setDuration(500).start();
    }
}
