// Stands in for mediarouter-v7's MediaRouteButton: a plain View that, on a click, opens the route chooser.
package android.support.v7.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private static final String CHOOSER_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    private MediaRouteDialogFactory dialogFactory = new MediaRouteDialogFactory();

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    /** The stand-in draws no indicator. */
    public void setRemoteIndicatorDrawable(Drawable d) {
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        dialogFactory = factory;
    }

    /** Shows the factory's chooser in the hosting activity, once at a time. */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (!(getContext() instanceof FragmentActivity)) {
            return handled;
        }
        FragmentManager fragments = ((FragmentActivity) getContext()).getSupportFragmentManager();
        if (fragments.findFragmentByTag(CHOOSER_TAG) == null) {
            dialogFactory.onCreateChooserDialogFragment().show(fragments, CHOOSER_TAG);
        }
        return true;
    }
}
