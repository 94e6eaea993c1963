/*
 * Paints a solid band of fixed height and color under each child currently attached to a
 * RecyclerView, spanning the list's width inside its left and right padding. The constructor
 * builds one Paint that every frame reuses, and onDraw reads child positions afresh each time.
 */
package tv.talbetro.talbetro.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration
        extends RecyclerView.ItemDecoration {

    private int dividerHeight;
    private Paint paint;

    public DividerItemDecoration(@ColorInt int color, int dividerHeight) {
        this.dividerHeight = dividerHeight;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The band starts below the child's bottom margin: with bottom 200, margin 8 and
            // height 4 it covers y 208 to 212.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + dividerHeight;

            c.drawRect(left, top, right, bottom, paint);
        }
    }
}
