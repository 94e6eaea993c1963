/*
 * Shortens its text, on the first draw after it is positioned, to the lines that fit beside a
 * companion view and above its bottom. The last line ends in "... " plus a read-more string
 * carrying a span. The companion is found by resource id in the parent during measuring, unless it
 * was set directly. expand shows the full text and notifies the listener. collapse restores the
 * cached shortened text. Both clear the ellipsized flag, so the next draw works out the lines
 * again.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.StyleableAttrs;

public class CustomEllipsisTextView extends TextView {
    /**
     * Full text, captured once on the first qualifying draw. Later setText calls change only what
     * is shown.
     */
    private String originalText;
    /**
     * Length of the shortened text. expand puts a span over this many leading characters of the
     * full text.
     */
    private int ellipsizedLength;
    private boolean expanded;
    private String readMoreText;
    private EllipsisListener listener;
    View alignView;
    int lineCount;
    private Rect textBounds;
    private SpannableString ellipsizedText;
    private int alignViewId;
    /**
     * Keeps onDraw from redoing the work on every frame, including the redraw triggered by its own
     * setText.
     */
    private boolean ellipsized;

    public CustomEllipsisTextView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public CustomEllipsisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public CustomEllipsisTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Needs alignViewId from the attributes. If the id is 0 or not found, alignView stays null
        // and no shortening happens.
        if (alignView == null)
            alignView = ((View) getParent()).findViewById(alignViewId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Work waits until the view's top is non-zero and a companion exists.
        if (!ellipsized && getY() != 0 && alignView != null) {
            if (originalText == null)
                originalText = getText().toString();
            getPaint().getTextBounds(originalText, 0, originalText.length(), textBounds);
            // Lines = companion height below this view's top divided by the text's ink height.
            // Example: height 300, y 100, bounds height 40 gives ceil(200 / 40) = 5. Text is then
            // built for 4 lines, and max lines is set to 4.
            lineCount = (int) Math.ceil((float) (alignView.getMeasuredHeight() - getY()) /
                    (float) (textBounds.bottom - textBounds.top));
            if (expanded) {
                expand();
            } else {
                ellipsizedText = ellipsize(originalText);
                setText(ellipsizedText);
                setMaxLines(lineCount - 1);
            }
            ellipsized = true;
        }

        super.onDraw(canvas);
    }

    public void setAlignView(View alignView) {
        this.alignView = alignView;
    }

    public void setListener(EllipsisListener listener) {
        this.listener = listener;
    }

    private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        readMoreText = getResources().getString(R.string.read_more);
        textBounds = new Rect();
        setMovementMethod(LinkMovementMethod.getInstance());
        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, StyleableAttrs.CustomEllipsisTextView);
            // Index 0 of the styleable array is the companion id, defaulting to 0.
            alignViewId = a.getResourceId(0, 0);
            a.recycle();
        }
    }

    public void expand() {
        if (listener != null) {
            listener.onExpand();
        }
        ellipsized = false;
        expanded = true;
        if (originalText != null) {
            SpannableString ss = new SpannableString(originalText);
            ss.setSpan(new CollapseSpan(this), 0, ellipsizedLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(ss);
            setMaxLines(Integer.MAX_VALUE);
        }
    }

    private SpannableString ellipsize(String text) {
        // Collapses each double CRLF into a single one.
        text = text.replaceAll("\\r\\n\\r\\n", "\r\n");
        int lineCount = this.lineCount - 1;
        // Usable width is this view's width minus the companion's width and its right margin.
        int maxWidth = (getRight() - alignView.getMeasuredWidth() -
                ((RelativeLayout.LayoutParams) alignView.getLayoutParams()).rightMargin) - getLeft();
        // Last index of the text. breakText's end is exclusive, so the final character is left out
        // when measuring.
        int length = text.length() - 1;
        TextPaint paint = getPaint();

        SpannableStringBuilder result = new SpannableStringBuilder();

        int index = 0;
        // Fills all lines but the last. Each line breaks after the last newline within the fitting
        // span, otherwise after the last space, otherwise at the width limit. Example: "hello
        // world foo" with 8 chars fitting has its space at 5, so the line is "hello " and index
        // becomes 6.
        for (int i = 0; i < lineCount - 1; i++) {
            int nextIndex = paint.breakText(text, index, length, true, maxWidth, null);

            // If the rest fits on one line, it is appended whole and the loop ends.
            if (nextIndex >= length - index) {
                result.append(text.substring(index));
                index = text.length();
                break;
            }

            int anchor = index + nextIndex;

            int lineBreak = text.lastIndexOf('\n', anchor - 1);
            if (lineBreak < index)
                lineBreak = -1;

            if (lineBreak >= 0 && lineBreak < anchor) {
                result.append(text.substring(index, lineBreak + 1));
                index = lineBreak + 1;
            } else {
                int space = text.lastIndexOf(' ', anchor - 1);
                if (space >= index) {
                    String line = text.substring(index, space + 1);
                    result.append(line);
                    index += line.length();
                } else {
                    result.append(text.substring(index, anchor));
                    index = anchor;
                }
            }
        }

        if (index < length) {
            // When the rest overflows, the marker is measured in front of it to find how many
            // characters fit. That many, minus the marker length and one more, are taken from the
            // text, cut at the first CRLF, and followed by the marker.
            if (paint.breakText(text, index, length, true, maxWidth, null) < length - index) {
                String endReadMoreText = "... " + readMoreText;
                CharSequence part = endReadMoreText + text.subSequence(index, length + 1);
                int count = paint.breakText(part, 0, part.length() - 1, true, maxWidth, null);
                result.append(text.substring(index, index + (count - 1) - endReadMoreText.length()).split("\r\n")[0]);
                result.append("... ").append(readMoreText);
                // The span covers the final nine characters of the result.
                result.setSpan(new ReadMoreSpan(this), result.length() - 9, result.length(),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                result.append(text.subSequence(index, length + 1));
            }
        }

        ellipsizedLength = result.length();
        result.setSpan(new EllipsizedTextSpan(this), 0, result.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return SpannableString.valueOf(result);
    }

    public interface EllipsisListener {
        void onExpand();
    }

    /**
     * Max lines stays as expand left it until the next draw works the lines out again and resets
     * it.
     */
    public void collapse() {
        ellipsized = false;
        expanded = false;
        setText(ellipsizedText);
    }
}
