package tv.talbetro.talbetro.widget;

/**
 * Moves the banner pager to the next page, wrapping to the first; onPageSelected posts the next
 * move.
 */
class AutoScrollRunnable implements Runnable {
	final BannerViewPager pager;

	AutoScrollRunnable(BannerViewPager pager) {
		this.pager = pager;
	}

	@Override
	public void run() {
		// Wraps to the first page: with 5 pages, page 4 moves to (4 + 1) % 5 = 0.
		pager.getViewPager().setCurrentItem((pager.currentPage + 1) % pager.adapter.getCount(), true);
	}
}
