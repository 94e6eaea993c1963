/*
 * Hosts a child view that the user can drag sideways through a ViewDragHelper, and hides the whole
 * layout once the child is flung a full width off either side. Touches go to the helper for both
 * interception and handling. The drag callback records the child's left position in offsetX, and
 * onLayout reapplies it so a relayout keeps the dragged position. On release the child settles to
 * 0, width or -width, and computeScroll drives that settle frame by frame. The draggable child is
 * taken in onFinishInflate, so it must come from inflation.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 可X轴拖动的迷你浮动窗口
 */

public class DraggableMiniLayout extends FrameLayout {
    private ViewDragHelper dragHelper;
    private View child;
    private int width;
    private int halfWidth;
    /**
     * Last left position reported by the helper, starting at 0, kept on the layout so onLayout can
     * reapply it after FrameLayout positions the child unshifted.
     */
    private int offsetX;

    public DraggableMiniLayout(@NonNull Context context) {
        super(context);
        initDragHelper(context);
    }

    @Override
    public void computeScroll() {
        // continueSettling returns true while the settle still has frames left, so posting another
        // invalidation brings this method back on the next frame.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        child = getChildAt(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        child.offsetLeftAndRight(offsetX);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.width = width;
        this.halfWidth = width / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true claims the whole gesture, so the helper sees every move and the release.
        return true;
    }

    public DraggableMiniLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initDragHelper(context);
    }

    private void initDragHelper(Context context) {
        dragHelper = ViewDragHelper.create(this, new DragCallback());
    }

    public DraggableMiniLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDragHelper(context);
    }

    private class DragCallback extends ViewDragHelper.Callback {
        private int left;
        private int dragState;

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets the helper's touch-slop check accept horizontal drags.
            return width;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            int oldState = dragState;
            if (state == oldState) {
                return;
            }
            // The layout is hidden only when a drag or settle ends with the child at least a full
            // width off either side, which is where onViewReleased sends it on a fling.
            if ((oldState == ViewDragHelper.STATE_DRAGGING
                    || oldState == ViewDragHelper.STATE_SETTLING)
                    && state == ViewDragHelper.STATE_IDLE) {
                if (left >= width || left <= -width) {
                    setVisibility(GONE);
                }
            }
            dragState = state;
        }

        @Override
        public void onViewPositionChanged(View changedView, int leftPos, int top, int dx, int dy) {
            left = leftPos;
            offsetX = leftPos;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int finalLeft;
            // With width 400, halfWidth is 200: a release at left 250 settles at 400; at left 120
            // with xvel 1000 (over 100 and over 800) it also settles at 400; at left 120 moving
            // slower it returns to 0. Negative positions mirror this, and left 0 returns to 0.
            if (left > 0) {
                if (left > halfWidth || (left > halfWidth / 2 && xvel > 800)) {
                    finalLeft = width;
                } else {
                    finalLeft = 0;
                }
            } else {
                if (left < -halfWidth || (left < -halfWidth / 2 && xvel < -800)) {
                    finalLeft = -width;
                } else {
                    finalLeft = 0;
                }
            }
            // settleCapturedViewAt returns true while motion remains, and computeScroll continues
            // it from the posted frame.
            if (dragHelper.settleCapturedViewAt(finalLeft, 0)) {
                ViewCompat.postInvalidateOnAnimation(DraggableMiniLayout.this);
            }
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only a view with the same id as the first child can be captured.
            return child.getId() == DraggableMiniLayout.this.child.getId();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // The proposed position is returned unchanged, so horizontal dragging has no bounds.
            return left;
        }
    }
}
