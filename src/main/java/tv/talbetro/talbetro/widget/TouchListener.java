package tv.talbetro.talbetro.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Hands touches on the player to the controls' gesture detector.
 */
class TouchListener implements View.OnTouchListener {
    final PlayerControls owner;

    TouchListener(PlayerControls controls) {
        owner = controls;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector's answer decides whether this view keeps receiving the gesture's events.
        return owner.gestureDetector.onTouchEvent(event);
    }
}
