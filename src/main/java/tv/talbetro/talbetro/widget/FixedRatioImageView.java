/*
 * Keeps the image's height tied to its measured width by a ratio read from the FixedRatioImageView
 * styleable attributes. The ratio defaults to 1, giving a square view.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import tv.talbetro.talbetro.StyleableAttrs;

/**
 * 高宽按照一定比例固定的图片
 */

public class FixedRatioImageView extends ImageLoaderImageView {
    private float aspectRatio;

    public FixedRatioImageView(Context context) {
        super(context);
        readAttributes2(context, null, 0);
    }

    private void readAttributes2(Context context, AttributeSet attrs, int defStyleAttr) {
        // The default is set before the attrs check, so the one-argument constructor, which passes
        // null, still gets a ratio of 1.
        aspectRatio = 1f;
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.FixedRatioImageView);
            aspectRatio = array.getFloat(0, 1f);
            array.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is the width times the ratio, truncated, and the parent's height spec is
        // ignored: a width of 300 with ratio 0.5625 gives a height of 168.
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * aspectRatio));
    }

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes2(context, attrs, 0);
    }

    public FixedRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes2(context, attrs, defStyleAttr);
    }
}
