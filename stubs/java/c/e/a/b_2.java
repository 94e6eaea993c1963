// Stands in for the PagerBullet view (com.robohorse.pagerbullet.PagerBullet): a ViewPager in a frame, a row of bullets under it.
package c.e.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class b_2 extends FrameLayout {
    private final ViewPager viewPager;
    private final LinearLayout bullets;

    public b_2(Context context) {
        this(context, null);
    }

    public b_2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public b_2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        column.addView(viewPager, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        bullets = new LinearLayout(context);
        bullets.setGravity(Gravity.CENTER);
        int pad = dp(8);
        bullets.setPadding(pad, pad, pad, pad);
        column.addView(bullets, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markBullet(position);
            }
        });
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Sets the pager's adapter and shows one bullet a page. */
    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        bullets.removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int n = 0; n < count; n++) {
            View bullet = new View(getContext());
            bullet.setBackground(new ShapeDrawable(new OvalShape()));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
            params.setMargins(dp(4), 0, dp(4), 0);
            bullets.addView(bullet, params);
        }
        markBullet(viewPager.getCurrentItem());
    }

    private void markBullet(int position) {
        for (int n = 0; n < bullets.getChildCount(); n++) {
            ((ShapeDrawable) bullets.getChildAt(n).getBackground()).getPaint()
                    .setColor(n == position ? Color.WHITE : Color.GRAY);
            bullets.getChildAt(n).invalidate();
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
