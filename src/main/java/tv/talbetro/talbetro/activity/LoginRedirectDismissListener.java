/*
 * When the dialog it is attached to is dismissed, it sends the payment screen up to LoginActivity
 * with navigateUpTo. This leaves the payment flow for the login screen.
 */
package tv.talbetro.talbetro.activity;

import android.content.DialogInterface;
import android.content.Intent;

class LoginRedirectDismissListener implements DialogInterface.OnDismissListener {
	final PaymentActivity activity;

	LoginRedirectDismissListener(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		final Intent intent = new Intent(activity, LoginActivity.class);
		activity.navigateUpTo(intent);
	}
}
