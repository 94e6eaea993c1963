/*
 * Lets the keyboard's Go action submit the sign-up form.
 */
package tv.talbetro.talbetro.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SignUpEditorActionListener implements TextView.OnEditorActionListener {
	final SignUpActivity activity;

	SignUpEditorActionListener(SignUpActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
		// Returning true marks the Go action as handled, while any other action returns false so
		// the default handling still runs.
		if (id == EditorInfo.IME_ACTION_GO) {
			activity.submitForm();
			return true;
		}
		return false;
	}
}
