/*
 * Click listener that forwards each click to the renew activity's onBackPressed, so the view acts
 * like the back key.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;

class RenewBackClickListener implements View.OnClickListener {
	final RenewActivity activity;

	RenewBackClickListener(RenewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.onBackPressed();
	}
}
