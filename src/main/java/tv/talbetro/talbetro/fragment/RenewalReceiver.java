/*
 * Passes scratch-card and credit-card renewal broadcasts on to RenewFragment. Both actions are
 * handled the same way, and the action text is matched regardless of case.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RenewalReceiver extends BroadcastReceiver
{
	final RenewFragment owner;

	RenewalReceiver(RenewFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ("tv.talbetro.talbetro.ScratchCardRenewCallback".equalsIgnoreCase(intent.getAction()))
		{
			// The extraError flag, true when absent, chooses between onResponse with a null body
			// and onError with the extraResponse text. The tag defaults to 0.
			if (intent.getBooleanExtra("extraError", true))
				owner.onResponse(intent.getIntExtra("extraTag", 0), null);
			else
				owner.onError(intent.getIntExtra("extraTag", 0), intent.getStringExtra("extraResponse"));
		}
		else if ("tv.talbetro.talbetro.CreditCardRenewCallback".equalsIgnoreCase(intent.getAction()))
		{
			if (intent.getBooleanExtra("extraError", true))
				owner.onResponse(intent.getIntExtra("extraTag", 0), null);
			else
				owner.onError(intent.getIntExtra("extraTag", 0), intent.getStringExtra("extraResponse"));
		}
	}
}
