/*
 * A clickable span on the expanded text that calls back into its view to collapse it.
 */
package tv.talbetro.talbetro.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Collapses the expanded text when it is tapped.
 */
class CollapseSpan extends ClickableSpan {
    final CustomEllipsisTextView view;

    CollapseSpan(CustomEllipsisTextView view) {
        this.view = view;
    }

    @Override
    public void onClick(View widget) {
        view.collapse();
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Super is not called, so the span gets neither the default link colour nor the underline.
        ds.setUnderlineText(false);
    }
}
