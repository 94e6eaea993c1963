/*
 * Radio button that paints a filled, anti-aliased accent-colored circle behind its own drawing
 * while checked.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RadioButton;

import tv.talbetro.talbetro.R;

public class DaySelectRadioButton extends RadioButton {
    private Paint fillPaint;

    public DaySelectRadioButton(Context context) {
        super(context);
        initPaint(context);
    }

    public DaySelectRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public DaySelectRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    private void initPaint(Context context) {
        fillPaint = new Paint();
        fillPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is centered with a radius of half the height, so its size follows the height
        // on a wider button. It is drawn before super, so the label and button are drawn on top of
        // it.
        if (isChecked())
            canvas.drawCircle(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f,
                    getMeasuredHeight() / 2f, fillPaint);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setChecked(boolean checked) {
        // State is read before super changes it. Only a checked-to-unchecked change forces
        // invalidate, so the circle is erased.
        boolean requireRefresh = !checked && isChecked();
        super.setChecked(checked);
        if (requireRefresh)
            invalidate();
    }
}
