/*
 * Keeps a date field to digits and slashes in a month/year shape. The filter drops edits with
 * other characters, turns an entry into "/" plus the typed text once the month part would pass two
 * digits or twelve, and refuses input once the text is five characters long.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;

public class DateInputEditText extends CustomTextInputEditText {
    public DateInputEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        setFilters(new InputFilter[]{new DateInputFilter()});
        setInputType(InputType.TYPE_DATETIME_VARIATION_DATE | InputType.TYPE_CLASS_DATETIME);
    }

    public DateInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    static class DateInputFilter implements InputFilter {
        private boolean containsSlash(CharSequence str) {
            char ch = "/".charAt(0);
            int len = str.length();
            for (int i = 0; i < len; i++) {
                if (str.charAt(i) == ch) {
                    return true;
                }
            }
            return false;
        }

        private boolean onlyDigitsAndSlashes(CharSequence str) {
            int len = str.length();
            for (int i = 0; i < len; i++) {
                if (!Character.isDigit(str.charAt(i)) && str.charAt(i) != "/".charAt(0)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.length() > 0) {
                if (!onlyDigitsAndSlashes(source)) {
                    // An empty result drops the whole edit.
                    return "";
                }
                // Builds the text as if the input were appended, whatever dstart is.
                String filteredText = dest.toString() + source;
                if (!containsSlash(filteredText) && dest.length() > 0) {
                    // Example: "1" plus "3" gives 13 > 12, so "/3" is returned and the field
                    // becomes "1/3". "12" plus "5" has length 3 and becomes "12/5".
                    if (filteredText.length() > 2 || Integer.parseInt(filteredText) > 12) {
                        return "/" + source;
                    }
                }

                // Five characters, such as "12/25", accept nothing more.
                if (dest.length() > 4)
                    return "";

                // At four characters, input is refused when the two characters before the cursor
                // are digits. With "12/2" and the cursor at 4, "/2" passes and gives "12/25"; with
                // the cursor at 2, "12" is refused.
                if (dest.length() > 3 && dstart >= 2 && TextUtils.isDigitsOnly(dest.subSequence(dstart - 2, dend)))
                    return "";
            }
            // Null keeps the edit as typed, so deletions always pass.
            return null;
        }
    }
}
