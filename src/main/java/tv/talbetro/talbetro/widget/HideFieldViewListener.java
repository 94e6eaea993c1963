/*
 * Animator listener that makes the owner's large play button invisible once its animation ends.
 * The view keeps its place in the layout but is not drawn.
 */
package tv.talbetro.talbetro.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideFieldViewListener extends AnimatorListenerAdapter {
    final PlayerControls owner;

    HideFieldViewListener(PlayerControls controls) {
        owner = controls;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        owner.largePlayButton.setVisibility(View.INVISIBLE);
    }
}
