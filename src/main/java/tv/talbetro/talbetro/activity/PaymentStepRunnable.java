/*
 * Runnable that shows the payment activity's credit card form each time it runs.
 */
package tv.talbetro.talbetro.activity;

class PaymentStepRunnable implements Runnable {
	final PaymentActivity activity;

	PaymentStepRunnable(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.showCreditCardForm();
	}
}
