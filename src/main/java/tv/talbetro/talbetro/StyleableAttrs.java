package tv.talbetro.talbetro;

/**
 * Attribute arrays of the app's custom views, read with obtainStyledAttributes at index 0.
 */
public final class StyleableAttrs {
    /** Placeholder drawable shown while an image loads. */
    public static final int[] ImageLoaderImageView = R.styleable.ImageLoaderImageView;
    /** Height to width ratio, 1 by default. */
    public static final int[] FixedRatioImageView = R.styleable.FixedRatioImageView;
    /** Id of the sibling view the read-more text lines up with. */
    public static final int[] CustomEllipsisTextView = R.styleable.CustomEllipsisTextView;

    private StyleableAttrs() {
    }
}
