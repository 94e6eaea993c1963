/*
 * Animator callback that makes the owner's local controls invisible when the hide animation ends.
 */
package tv.talbetro.talbetro.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the local controls once their slide-out animation ends.
 */
class HideControlsListener extends AnimatorListenerAdapter {
    final PlayerControls owner;

    HideControlsListener(PlayerControls controls) {
        owner = controls;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The tap handler checks for VISIBLE, so once this has run the next tap shows the controls
        // again.
        owner.controlsLayout.setVisibility(View.INVISIBLE);
    }
}
