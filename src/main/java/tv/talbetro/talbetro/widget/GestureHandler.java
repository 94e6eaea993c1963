package tv.talbetro.talbetro.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A single tap shows the controls of the current mode, or hides them when shown.
 */
class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    final PlayerControls owner;

    GestureHandler(PlayerControls controls) {
        owner = controls;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event keeps the gesture's later events coming, so the single tap can
        // be reported.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // While casting, taps are consumed but change nothing on screen.
        if (owner.casting) {
            return true;
        }
        if (owner.controlsLayout.getVisibility() == View.VISIBLE) {
            owner.hideControls();
        } else {
            owner.showControls();
        }
        return true;
    }
}
