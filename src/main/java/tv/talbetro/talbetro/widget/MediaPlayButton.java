package tv.talbetro.talbetro.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Play/pause button drawn as two bars: two pause bars while playing, which turn into the two
 * halves of a play triangle while stopped. Its state changes only through setPlaying; a new button
 * shows playing, so a prepared video starts unless the user paused it.
 */
public class MediaPlayButton extends View {

    /**
     * Degrees the bars are turned; 90 with bar progress 1 is the play triangle.
     */
    int rotation;
    final Bar leftBar = new Bar();
    final Bar rightBar = new Bar();
    private boolean playing;
    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * Implemented by the controls that drive this button's state.
     */
    public interface OnPlayStateChangedListener {
    }

    /**
     * One bar; progress 0 is a pause bar, 1 half of the play triangle.
     */
    static class Bar {
        float progress;

        void setProgress(float progress) {
            this.progress = progress;
        }
    }

    public MediaPlayButton(Context context) {
        this(context, null);
    }

    public MediaPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        setPlaying(true, false);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing, boolean animate) {
        // Stored before the animation runs, so isPlaying reports the new state at once.
        this.playing = playing;
        // Cancels the running animation so an older one cannot overwrite the new state.
        if (animator != null) {
            animator.cancel();
        }
        // Stopped animates 0 to 1 (pause bars to triangle), playing 1 to 2 (triangle to bars).
        float end = playing ? 2 : 1;
        if (animate) {
            animator = ValueAnimator.ofFloat(end - 1, end);
            animator.setDuration(300);
            animator.addUpdateListener(new PlayButtonAnimationListener(this));
            animator.start();
        } else {
            // Jumps straight to the end frame: playing gives rotation 180 and progress 0 (pause
            // bars), stopped gives rotation 90 and progress 1 (triangle).
            rotation = (int) (90 * end);
            leftBar.setProgress(2 - end);
            rightBar.setProgress(2 - end);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // s is half the shorter inner side; the bars span from -s/2 to s/2 around the centre.
        float s = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.save();
        canvas.translate(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f,
                getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f);
        canvas.rotate(rotation);
        drawBar(canvas, leftBar.progress, -1, s);
        drawBar(canvas, rightBar.progress, 1, s);
        canvas.restore();
    }

    /**
     * Draws a bar on one side (-1 left, 1 right), between a rectangle and a triangle half.
     */
    private void drawBar(Canvas canvas, float p, int side, float s) {
        // With s = 40 on the right: p = 0 gives a rectangle from x 6.7 to 20; p = 1 brings inner
        // and the top corner to 0, leaving the triangle (20, 20), (0, 20), (0, -20).
        float outer = side * s / 2;
        float inner = side * s / 6 * (1 - p);
        path.reset();
        path.moveTo(outer, s / 2);
        path.lineTo(inner, s / 2);
        path.lineTo(inner, -s / 2);
        path.lineTo(outer * (1 - p), -s / 2);
        path.close();
        canvas.drawPath(path, paint);
    }
}
