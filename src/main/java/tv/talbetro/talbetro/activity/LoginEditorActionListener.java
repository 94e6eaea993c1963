/*
 * Bridges the soft keyboard to LoginActivity: the listener keeps the activity and, only for
 * IME_ACTION_GO, calls its attemptLogin.
 */
package tv.talbetro.talbetro.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The Go action of the password field attempts the login.
 */
class LoginEditorActionListener implements TextView.OnEditorActionListener {
    final LoginActivity activity;

    LoginEditorActionListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_GO) {
            activity.attemptLogin();
            // True consumes the action. Every other id falls through to false, so the keyboard's
            // default behaviour still runs.
            return true;
        }
        return false;
    }
}
