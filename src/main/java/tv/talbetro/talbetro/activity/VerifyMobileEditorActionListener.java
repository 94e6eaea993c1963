/*
 * Submits the entered verification code on the keyboard's Go action, consuming it; every other
 * editor action returns false so the text view applies its default handling.
 */
package tv.talbetro.talbetro.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The Go action of the code field submits the verification code.
 */
class VerifyMobileEditorActionListener implements TextView.OnEditorActionListener {
    final VerifyMobileActivity activity;

    VerifyMobileEditorActionListener(VerifyMobileActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_GO) {
            activity.submitCode();
            return true;
        }
        return false;
    }
}
