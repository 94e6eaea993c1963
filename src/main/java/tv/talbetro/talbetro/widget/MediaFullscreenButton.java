package tv.talbetro.talbetro.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fullscreen toggle drawn as two corner marks, top-left and bottom-right: they point outwards
 * (enter fullscreen) at bar progress 0 and inwards (leave fullscreen) at 1.
 */
public class MediaFullscreenButton extends View {

    final MediaPlayButton.Bar leftBar = new MediaPlayButton.Bar();
    final MediaPlayButton.Bar rightBar = new MediaPlayButton.Bar();
    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MediaFullscreenButton(Context context) {
        this(context, null);
    }

    public MediaFullscreenButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the fullscreen state, animated from the other one when asked.
     */
    public void setPlaying(boolean fullscreen, boolean animate) {
        // Cancels a running animation so two never drive the marks at once.
        if (animator != null) {
            animator.cancel();
        }
        float end = fullscreen ? 1 : 0;
        if (animate) {
            // Always starts from the opposite state: 0 to 1 entering fullscreen, 1 to 0 leaving.
            animator = ValueAnimator.ofFloat(1 - end, end);
            animator.setDuration(300);
            animator.addUpdateListener(new FullscreenAnimatorListener(this));
            animator.start();
        } else {
            leftBar.setProgress(end);
            rightBar.setProgress(end);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // s is half the shorter inner side, so the marks fit whichever side is smaller.
        float s = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.save();
        canvas.translate(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f,
                getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f);
        drawCorner(canvas, leftBar.progress, -1, s);
        drawCorner(canvas, rightBar.progress, 1, s);
        canvas.restore();
    }

    /**
     * Draws the corner mark on one side (-1 top-left, 1 bottom-right); its arms turn from the
     * outside to the inside as progress goes from 0 to 1.
     */
    private void drawCorner(Canvas canvas, float p, int side, float s) {
        // With s = 40 on the top-left: p = 0 gives corner -20 and arm -13.3, so the arms run to
        // -6.7, towards the middle; p = 1 gives corner -10 and arm 13.3, so they run out to -23.3.
        // At p = 0.5 the arm is 0 and the mark shrinks to a point.
        float corner = side * s / 2 * (1 - p / 2);
        float arm = side * s / 3 * (1 - 2 * p);
        canvas.drawLine(corner, corner, corner - arm, corner, paint);
        canvas.drawLine(corner, corner, corner, corner - arm, paint);
    }
}
