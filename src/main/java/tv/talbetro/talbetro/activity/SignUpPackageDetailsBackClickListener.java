/*
 * Click listener that calls the package details activity's loadLanguages on each click and ignores
 * the clicked view.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;

class SignUpPackageDetailsBackClickListener implements View.OnClickListener {
	final SignUpPackageDetailsActivity activity;

	SignUpPackageDetailsBackClickListener(SignUpPackageDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View view) {
		activity.loadLanguages();
	}
}
