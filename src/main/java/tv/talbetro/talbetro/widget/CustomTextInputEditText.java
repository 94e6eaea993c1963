/*
 * Gives the input method the surrounding TextInputLayout's hint when the field itself reports
 * none.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class CustomTextInputEditText extends TextInputEditText {
    public CustomTextInputEditText(Context context) {
        super(context);
    }

    public CustomTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // Acts only when a connection exists and super left hintText unset.
        if (inputConnection != null && outAttrs.hintText == null) {
            // Only the grandparent is checked, not the direct parent, for a TextInputLayout.
            ViewParent parent = getParent().getParent();
            if (parent instanceof TextInputLayout)
                outAttrs.hintText = ((TextInputLayout) parent).getHint();
        }
        return inputConnection;
    }
}
