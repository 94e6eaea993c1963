/*
 * Forwards every click on its view to the payment activity, which then loads the card issuers.
 */
package tv.talbetro.talbetro.activity;

import android.view.View;

class PaymentClickListener implements View.OnClickListener {
    final PaymentActivity activity;

    PaymentClickListener(PaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.loadCardIssuers();
    }
}
