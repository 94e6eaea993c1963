package tv.talbetro.talbetro.widget;

/**
 * Covers the shortened text; tapping it shows the whole text, as the read-more label does.
 */
class EllipsizedTextSpan extends ReadMoreSpan {

    /**
     * Inherits expand on tap and the plain, underline-free drawing.
     */
    EllipsizedTextSpan(CustomEllipsisTextView view) {
        super(view);
    }
}
