/*
 * Gives grid items horizontal insets that split one spacing value across the columns, plus that
 * full spacing under every item. setColumns changes the column count used the next time offsets
 * are computed.
 */
package tv.talbetro.talbetro.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private int columns;

    public GridSpacingDecoration(int spacing, int columns) {
        this.spacing = spacing;
        this.columns = columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State unused) {
        int mIndex = parent.getChildAdapterPosition(view);
        // The column comes from adapter position modulo columns, so columns must be nonzero.
        int mColumn = mIndex % columns;
        final int spacing = this.spacing;

        // spread the horizontal spacing evenly between the columns
        outRect.left = spacing * mColumn / columns;
        // With spacing 30 and 3 columns, columns 0, 1 and 2 get left/right of 0/20, 10/10 and
        // 20/0. Every item gives up 20, and each gap between neighbours totals 30.
        outRect.right = spacing - (mColumn + 1) * spacing / columns;
        outRect.bottom = spacing;                                                    // item bottom
    }
}
