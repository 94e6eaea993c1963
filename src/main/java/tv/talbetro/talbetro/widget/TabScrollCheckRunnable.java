package tv.talbetro.talbetro.widget;

import android.view.View;

/**
 * Reports, once the tabs are laid out, whether some of them lie past the right edge.
 */
class TabScrollCheckRunnable implements Runnable {
    final CustomTabLayout tabs;

    TabScrollCheckRunnable(CustomTabLayout tabs) {
        this.tabs = tabs;
    }

    @Override
    public void run() {
        // With no tabs, last is null and notAtEnd becomes false.
        View last = tabs.getChildAt(tabs.getChildCount() - 1);
        // A last tab whose right edge is past the visible scroll range means some tabs are hidden.
        tabs.notAtEnd = last != null && last.getRight() > tabs.getScrollX() + tabs.getMeasuredWidth();
        tabs.listener.onEndReachedChanged(tabs.notAtEnd);
    }
}
