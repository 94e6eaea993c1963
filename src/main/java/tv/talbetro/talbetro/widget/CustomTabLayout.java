/*
 * Reports two scroll transitions to a listener. One is leaving or returning to the start; the
 * other is reaching or leaving the end. Each callback fires only when its flag flips. The end is
 * found by comparing the visible right edge with the right edge of the last child, captured after
 * inflation. Setting up with a pager posts a delayed check when a listener is already set.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CustomTabLayout extends TabLayout {
    private boolean scrolled = false;
    ScrollListener listener;
    boolean notAtEnd = true;
    private View lastChild;

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Reads the last direct child once, after inflation.
        lastChild = getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // Offset 0 resets both flags. The start callback gets false, and the end callback gets
            // the restored notAtEnd value of true.
            if (l == 0) {
                if (scrolled) {
                    scrolled = false;
                    listener.onScrollStartChanged(false);
                }
                if (!notAtEnd) {
                    notAtEnd = true;
                    listener.onEndReachedChanged(true);
                }
            } else {
                if (!scrolled) {
                    scrolled = true;
                    listener.onScrollStartChanged(true);
                }
                // Example: offset 200, width 400, last child right 600 gives 600 >= 600. notAtEnd
                // turns false, and that value is passed on.
                if (l + getMeasuredWidth() >= lastChild.getRight()) {
                    if (notAtEnd) {
                        notAtEnd = false;
                        listener.onEndReachedChanged(false);
                    }
                } else {
                    if (!notAtEnd) {
                        notAtEnd = true;
                        listener.onEndReachedChanged(true);
                    }
                }
            }
        }
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void setupWithViewPager(@Nullable ViewPager viewPager, boolean autoRefresh) {
        super.setupWithViewPager(viewPager, autoRefresh);
        // Posts only if the listener was set before setup, with a 100 ms delay.
        if (listener != null)
            postDelayed(new TabScrollCheckRunnable(this), 100);
    }

    public interface ScrollListener {
        void onScrollStartChanged(boolean changed);

        void onEndReachedChanged(boolean reached);
    }
}
