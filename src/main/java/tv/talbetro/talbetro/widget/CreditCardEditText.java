/*
 * Formats card-number entry. An input filter keeps only the digits of each edit, trims them to the
 * room left under the issuer's maximum digit count, and inserts spaces at group boundaries. A text
 * watcher then strips a trailing space. setCardIssuer swaps in a filter with a different grouping
 * and length, then sets the current text again so it is regrouped. Initialization installs the
 * default filter, a phone-keypad input type and the watcher.
 */
package tv.talbetro.talbetro.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class CreditCardEditText extends CustomTextInputEditText {
    public CreditCardEditText(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Type 0 allows up to 19 digits, grouped in fours.
        setFilters(new InputFilter[]{new CardNumberFilter(0)});
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(new TrailingSpaceRemover());
    }

    public void setCardIssuer(String cardIssuer) {
        // Matching ignores case, and any name not listed falls back to type 0; a null issuer
        // throws at toLowerCase.
        switch (cardIssuer.toLowerCase()) {
            case "visa":
                setFilters(new InputFilter[]{new CardNumberFilter(4)});
                break;
            case "amex":
                setFilters(new InputFilter[]{new CardNumberFilter(1)});
                break;
            case "master card":
                setFilters(new InputFilter[]{new CardNumberFilter(3)});
                break;
            case "diners":
                setFilters(new InputFilter[]{new CardNumberFilter(2)});
                break;
            default:
                setFilters(new InputFilter[]{new CardNumberFilter(0)});
        }
        // TextView applies its filters to text given to setText, with an empty destination, so the
        // existing digits are regrouped and trimmed to the new maximum.
        setText(getText());
    }

    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CreditCardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // Card types: 0 unknown, 1 amex, 2 diners, 3 master card, 4 visa
    static class CardNumberFilter implements InputFilter {
        /**
         * Selects the grouping: 1 uses the 4-6-5 pattern, every other value groups in fours.
         */
        private int cardType;
        /**
         * Maximum digit count, spaces excluded. It stays 0 for a type outside 0 to 4.
         */
        private int maxLength;

        CardNumberFilter(int type) {
            this.cardType = type;
            switch (cardType) {
                case 0:
                    maxLength = 19;
                    break;
                case 1:
                    maxLength = 15;
                    break;
                case 2:
                    maxLength = 19;
                    break;
                case 3:
                    maxLength = 16;
                    break;
                case 4:
                    maxLength = 19;
                    break;
            }
        }

        /**
         * Edits source in place, with positions counted in the whole field (existing text followed
         * by the new digits). The loop bound grows as spaces are added. Type 1 example: existing
         * "" and source "378282246310005" get a space at 4, then at 11, giving "3782 822463
         * 10005".
         */
        private void insertSeparators(StringBuilder source, String existingText) {
            if (cardType == 1) {
                for (int i = existingText.length(); i < source.length() + existingText.length(); i++) {
                    if ("****-******-*****".charAt(i) == '-') {
                        source.insert(i - existingText.length(), ' ');
                    }
                }
            } else {
                // Separators fall at field positions 4, 9, 14 and so on, where i % 5 is always 4.
                // Positions inside the existing text are skipped. Example: existing "4111 111" (8
                // chars) and source "12": i=9 inserts at 1, giving "1 2", so the field reads "4111
                // 1111 2".
                for (int i = 4; i < source.length() + existingText.length(); i += 5) {
                    if (i >= existingText.length()) {
                        if ("****-".charAt(i % 5) == '-')
                            source.insert(i - existingText.length(), ' ');
                    }
                }
            }
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // An empty source, as in a pure deletion, returns null so the edit is kept unchanged.
            if (source.length() > 0) {
                StringBuilder strippedSource = new StringBuilder();
                for (int i = 0; i < source.length(); i++) {
                    if (Character.isDigit(source.charAt(i)))
                        strippedSource.append(source.charAt(i));
                }

                int filteredSourceLength = strippedSource.length();
                int separatorLength;
                if (cardType == 1) {
                    // Type 1 counts existing digits by removing spaces. The replaced range dend -
                    // dstart is subtracted as a raw character count.
                    String existingText = dest + "";
                    existingText = existingText.replace(" ", "");
                    separatorLength = existingText.length() - (dend - dstart);
                    separatorLength = maxLength - (filteredSourceLength + separatorLength);
                } else {
                    // Other types assume one space per five characters. Example: dest "4111 1111
                    // 1111 1111" (19 chars) has 3 spaces and 16 digits. Inserting "1234" gives 19
                    // - (4 + 16) = -1, so one digit is cut and "123" remains.
                    separatorLength = dest.length() / 5;
                    separatorLength = maxLength - (filteredSourceLength + (dest.length() - separatorLength) - (dend - dstart));
                }

                // A negative value is the overflow, and it shortens the new digits by that amount.
                // Zero or positive leaves them whole.
                if (separatorLength <= 0)
                    strippedSource.setLength(strippedSource.length() + separatorLength);

                insertSeparators(strippedSource, dest.toString());

                // The returned string replaces the inserted text, so any spans on the source are
                // dropped.
                return strippedSource.toString();
            } else {
                return null;
            }
        }
    }

    /**
     * Removes one trailing space after each change. Deleting the digit after a separator leaves
     * "4111 ", which becomes "4111". The delete notifies watchers again, so a further trailing
     * space is also removed.
     */
    static class TrailingSpaceRemover implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0 && editable.charAt(editable.length() - 1) == ' ')
                editable.delete(editable.length() - 1, editable.length());
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
    }
}
