package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import tv.talbetro.talbetro.R;

/**
 * Banner pager sized by a 1080x600 ratio plus the indicator height,
 * which schedules a delayed auto scroll callback while visible
 *
 */
public class BannerViewPager extends c.e.a.b_2 implements ViewPager.OnPageChangeListener {
	
	/**
	 * Updated only while auto scroll is enabled.
	 */
	int currentPage;
	boolean autoScrollDisabled;
	PagerAdapter adapter;
	Runnable autoScrollRunnable = new AutoScrollRunnable(this);
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// measure as normal view height
		int width = FrameLayout.getDefaultSize(0, widthMeasureSpec);
		int height = FrameLayout.getDefaultSize(0, heightMeasureSpec);
		
		// unknown size
		if (height <= 0) {
		
			// if a known size wasn't provided simply calculate height as width * (600/1080)
			int measuredHeight = Math.round(width * 600f / 1080f);
			
			measuredHeight += getResources().getDimensionPixelSize(R.dimen.banner_indicator_height);
			// The computed height is passed as EXACTLY so the parent measure uses it as is.
			height = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY);
		} else {
			height = heightMeasureSpec;
		}

		super.onMeasure(widthMeasureSpec, height);
	}
	
	
	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		
		if (visibility == View.VISIBLE) {
			// Removed before posting so becoming visible again doesn't queue a second scroll.
			removeCallbacks(autoScrollRunnable);
			
			// If the current adapter has items
			if (adapter != null && adapter.getCount() > 0) {
				long delay = 5000;
				postDelayed(autoScrollRunnable, delay);
			}
		} else {
			removeCallbacks(autoScrollRunnable);
		}
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes the pending callback so it doesn't run after the view leaves the window.
		removeCallbacks(autoScrollRunnable);
	}


	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		
		// keep the adapter for visibility changes
		this.adapter = adapter;
		
		// make sure we don't have a duplicate
		removeCallbacks(autoScrollRunnable);
		
		// If the current adapter has items
		if (adapter != null && adapter.getCount() > 0) {
			long delay = 5000;
			postDelayed(autoScrollRunnable, delay);
		}
	}


	public BannerViewPager(Context context) {
		super(context);
		
		initialize();
	}
	
	
	public BannerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		
    	initialize();
	}


	public BannerViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
    	initialize();
	}


	private void initialize() {		
		this.currentPage = 0;
		
		// The page listener is added to the inner pager from getViewPager, not to this view.
		getViewPager().addOnPageChangeListener(this);
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}


	@Override
	public void onPageSelected(int position) {
		
		// check if we can auto scroll
		if (!autoScrollDisabled) {
			currentPage = position;
			
			long delay = 5000;
			
			// Each page change restarts the five second delay so manual swipes are not followed by
			// an immediate auto scroll.
			removeCallbacks(autoScrollRunnable);
			postDelayed(autoScrollRunnable, delay);
		}
	}


	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
