/*
 * Animator callback that makes the owner's info bar invisible when the hide animation ends.
 */
package tv.talbetro.talbetro.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the info bar once its slide-out animation ends.
 */
class HideInfoBarListener extends AnimatorListenerAdapter {
    final PlayerControls owner;

    HideInfoBarListener(PlayerControls controls) {
        owner = controls;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Set only at the end, so the bar stays drawn while it animates; INVISIBLE keeps its
        // layout space.
        owner.infoBar.setVisibility(View.INVISIBLE);
    }
}
