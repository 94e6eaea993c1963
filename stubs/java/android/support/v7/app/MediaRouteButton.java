// Stands in for mediarouter-v7's MediaRouteButton: a plain View that draws its remote indicator and, on a click, opens the route chooser.
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private static final String CHOOSER_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    private Drawable remoteIndicator;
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

    public void setRemoteIndicatorDrawable(Drawable d) {
        remoteIndicator = d;
        invalidate();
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

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (remoteIndicator != null) {
            remoteIndicator.setBounds(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom());
            remoteIndicator.draw(canvas);
        }
    }
}
