/*
 * Animator listener that makes the owner's casting info bar invisible once its animation ends. The
 * view keeps its place in the layout but is not drawn.
 */
package tv.talbetro.talbetro.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class HideBottomViewListener extends AnimatorListenerAdapter {
    final PlayerControls owner;

    HideBottomViewListener(PlayerControls controls) {
        owner = controls;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        owner.castingInfoBar.setVisibility(View.INVISIBLE);
    }
}
