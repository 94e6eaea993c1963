/*
 * Click handler, used as a snackbar's retry action, that runs the activity's submitPayment again,
 * which redoes validation and the connectivity check.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;

class PaymentSubmitListener implements View.OnClickListener {

    final PaymentActivity activity;

    PaymentSubmitListener(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submitPayment();
    }

}
