package tv.talbetro.talbetro.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Covers the shortened text; tapping it shows the whole text.
 */
class EllipsizedTextSpan extends ClickableSpan {
    final CustomEllipsisTextView view;

    EllipsizedTextSpan(CustomEllipsisTextView view) {
        this.view = view;
    }

    @Override
    public void onClick(View widget) {
        view.expand();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
