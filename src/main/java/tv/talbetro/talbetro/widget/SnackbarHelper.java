/*
 * Builds support-library Snackbars from a text or a string resource and raises the message view's
 * line limit to three.
 */
package tv.talbetro.talbetro.widget;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import tv.talbetro.talbetro.R;

public class SnackbarHelper {
    public static Snackbar makeSnackbar(@NonNull View view, @NonNull CharSequence text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(3);
        return snackbar;
    }

    public static Snackbar makeSnackbar(@NonNull View view, @StringRes int resId, int duration) {
        Snackbar snackbar = Snackbar.make(view, resId, duration);
        ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(3);
        return snackbar;
    }
}
