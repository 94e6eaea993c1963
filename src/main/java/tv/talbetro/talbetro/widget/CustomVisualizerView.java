/*
 * Draws a row of columns, each a pair of bar stacks whose segment count follows a byte level,
 * fading toward the top. Measuring fits as many columns as the width allows, sizes the level array
 * to match, and rounds the height down to whole segments. start and reset control tasks posted on
 * the view's handler; reset also zeroes the levels and redraws.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import java.util.Random;

public class CustomVisualizerView extends View {
    private Paint barPaint;
    private Rect bar;

    private int barWidth;
    private int barHeight;
    private int gap;
    private int barCount;
    private int groupSpacing;
    private int innerGap;
    private Handler handler;

    boolean running;
    Random random;
    byte[] levels;

    public CustomVisualizerView(Context context) {
        super(context);
        initDimensions();
    }

    public CustomVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimensions();
    }

    public CustomVisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDimensions();
    }


    private void allocateLevels() {
        // Reallocates only when the column count changes, so levels survive remeasures at the same
        // count. A new array starts at zero.
        if (barCount != 0 && (levels == null || levels.length != barCount)) {
            levels = new byte[barCount];
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (levels == null) {
            return;
        }

        // Segments per column = rows × (|level| + 1) / 128, where rows uses integer division.
        // Example: height 300 with a 3 px pitch gives 100 rows, and level 63 gives 100 × 64 / 128
        // = 50 segments.
        for (int i = 0; i < Math.min(levels.length, barCount); ++i) {
            drawBar(canvas, (int) Math.floor(
                    getHeight() / (barHeight + gap) *
                            ((Math.abs(levels[i]) + 1) / 128f)), i);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Column pitch is two bars plus the inner gap plus the group spacing. At density 1 that is
        // 2·2 + 1 + 2 = 7 px, so a width of 350 fits 50 columns.
        barCount = (int) Math.floor((float) getMeasuredWidth() / (barWidth * 2 + innerGap + groupSpacing));
        if (getMeasuredWidth() != 0)
            allocateLevels();

        // Height is rounded down to a multiple of the segment pitch. Example: 301 with pitch 3
        // becomes 300.
        setMeasuredDimension(getMeasuredWidth(),
                (getMeasuredHeight() / (barHeight + gap)) * (barHeight + gap));
    }

    private void drawBar(Canvas canvas, int barCount, int pos) {
        for (int i = 0; i < barCount; ++i) {
            // Alpha fades with i as (n − 0.8i) / n × 255. For n = 10, the first segment is 255 and
            // the tenth is about 71.
            barPaint.setAlpha((int) ((barCount - i * 0.8f) / barCount * 255f));
            bar.offsetTo((barWidth * 2 + innerGap + groupSpacing) * pos, getHeight() - (barHeight + gap) * i);
            canvas.drawRect(bar, barPaint);
            // The second bar of the pair sits one bar width plus the inner gap to the right of the
            // first.
            bar.offsetTo((barWidth * 2 + innerGap + groupSpacing) * pos + innerGap + barWidth, getHeight() - (barHeight + gap) * i);
            canvas.drawRect(bar, barPaint);
        }
    }

    final void scheduleRedraw() {
        // Redraw is posted with a 100 ms delay and given this view.
        handler.postDelayed(new VisualizerRedrawRunnable(this), 100);
    }

    private void initDimensions() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Density-independent sizes are turned into pixels once, at construction.
        barHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics));
        barWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics));
        gap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));
        groupSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, metrics));
        innerGap = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics));
        bar = new Rect(0, 0, barWidth, barHeight);
        barPaint = new Paint();
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(Color.WHITE);
        // A Handler built with no arguments binds to the constructing thread's looper.
        handler = new Handler();
        random = new Random();
    }

    public void reset() {
        running = false;
        // Clears every pending post on this handler, including scheduled redraws.
        handler.removeCallbacksAndMessages(null);
        if (levels != null) {
            for (int i = 0; i < levels.length; i++) {
                levels[i] = 0;
            }
        }
        invalidate();
    }

    public void start() {
        running = true;
        // Clearing first means repeated start calls leave no earlier posts pending.
        handler.removeCallbacksAndMessages(null);
        scheduleRedraw();
    }
}
