/*
 * Puts a fixed gap to the left of every item except the one at adapter position 0. Neighbours in a
 * horizontal list are evenly spaced, and the first item sits flush with the start.
 */
package tv.talbetro.talbetro.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpaceItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State unused) {
        int mIndex = parent.getChildAdapterPosition(view);
        if (mIndex == 0) {
            return;
        }
        outRect.left = spacing;
    }
}
