/*
 * Click listener that calls the package details activity's loadCountries on each click and ignores
 * the clicked view.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;

class SignUpPackageDetailsNextClickListener implements View.OnClickListener {
	final SignUpPackageDetailsActivity activity;

	SignUpPackageDetailsNextClickListener(SignUpPackageDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final View view) {
		activity.loadCountries();
	}
}
