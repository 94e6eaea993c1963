/*
 * Route button that tints its indicator with the accent color and uses its enabled state only to
 * allow or refuse clicks.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;

import tv.talbetro.talbetro.R;

public class CustomMediaRouteButton extends MediaRouteButton {
    private boolean enabledState = true;

    public CustomMediaRouteButton(Context context) {
        super(context);
    }

    public CustomMediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        // setEnabled only stores the flag, so the view keeps looking enabled. Clicks are refused
        // here by returning false without calling super.
        return enabledState && super.performClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The base class is never told, so its own enabled state is left unchanged.
        this.enabledState = enabled;
    }

    @Override
    public void setRemoteIndicatorDrawable(Drawable remoteIndicatorDrawable) {
        try {
            // A new instance from the constant state receives the color filter, not the drawable
            // passed in. If either is null, the catch passes the original on untinted.
            Drawable drawable = remoteIndicatorDrawable.getConstantState().newDrawable();
            drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent),
                    PorterDuff.Mode.MULTIPLY);
            super.setRemoteIndicatorDrawable(drawable);
        } catch (NullPointerException e) {
            e.printStackTrace();
            super.setRemoteIndicatorDrawable(remoteIndicatorDrawable);
        }
    }
}
