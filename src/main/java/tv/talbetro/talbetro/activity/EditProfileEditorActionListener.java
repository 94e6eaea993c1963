/*
 * Bridges the soft keyboard to EditProfileActivity: the listener holds the activity and, only for
 * IME_ACTION_GO, calls its saveProfile.
 */
package tv.talbetro.talbetro.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The Go action of the e-mail field saves the profile.
 */
class EditProfileEditorActionListener implements TextView.OnEditorActionListener {
    final EditProfileActivity activity;

    EditProfileEditorActionListener(EditProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_GO) {
            activity.saveProfile();
            // True marks the action as consumed. Any other action id returns false, so the
            // framework applies its default handling instead.
            return true;
        }
        return false;
    }
}
