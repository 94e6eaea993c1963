/*
 * Forwards every click on the view it is attached to into a new verification code request on the
 * activity.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;

/**
 * Any click requests a verification code again.
 */
class VerifyMobileClickListener implements View.OnClickListener {
    final VerifyMobileActivity activity;

    VerifyMobileClickListener(VerifyMobileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.requestCode();
    }
}
