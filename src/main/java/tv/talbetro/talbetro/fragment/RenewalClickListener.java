/*
 * Click handler that makes its RenewFragment load its data again.
 */
package tv.talbetro.talbetro.fragment;

import android.view.View;

class RenewalClickListener implements View.OnClickListener
{
	final RenewFragment owner;

	RenewalClickListener(RenewFragment owner)
	{
		this.owner = owner;
	}

	@Override
	public void onClick(View v)
	{
		owner.loadData();
	}
}
