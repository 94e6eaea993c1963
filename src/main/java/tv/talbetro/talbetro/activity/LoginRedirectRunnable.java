/*
 * Runnable that, when run, navigates the payment screen up to LoginActivity through navigateUpTo.
 */
package tv.talbetro.talbetro.activity;

import android.content.Intent;

class LoginRedirectRunnable implements Runnable {
	final PaymentActivity activity;

	LoginRedirectRunnable(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		final Intent intent = new Intent(activity, LoginActivity.class);
		activity.navigateUpTo(intent);
	}
}
