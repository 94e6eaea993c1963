/*
 * A clickable span for the read-more label: a tap calls expand on the view it was built with. Its
 * updateDrawState does not call the superclass, so the label gets no link color and no underline.
 */
package tv.talbetro.talbetro.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The read-more label; tapping it shows the whole text.
 */
class ReadMoreSpan extends ClickableSpan {
    final CustomEllipsisTextView view;

    ReadMoreSpan(CustomEllipsisTextView view) {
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
