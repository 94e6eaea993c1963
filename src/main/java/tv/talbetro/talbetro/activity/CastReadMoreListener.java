package tv.talbetro.talbetro.activity;

import android.view.View;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.widget.CustomEllipsisTextView;

/**
 * Shows the read-less button once the cast member's description is expanded.
 */
class CastReadMoreListener implements CustomEllipsisTextView.EllipsisListener {
    /**
     * Only shows the read-less button; hiding it again is handled wherever that button's click is
     * handled.
     */
    final CastActivity activity;

    CastReadMoreListener(CastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onExpand() {
        activity.findViewById(R.id.buttonReadLess).setVisibility(View.VISIBLE);
    }
}
