/*
 * Applies a channel and language update broadcast to its ChannelsFragment. It builds new adapters
 * from the broadcast extras and attaches them to the fragment's grid and language spinner.
 */
package tv.talbetro.talbetro.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import tv.talbetro.talbetro.R;
import tv.talbetro.talbetro.adapter.ChannelAdapter;
import tv.talbetro.talbetro.model.Channel;

class ChannelsUpdateReceiver extends BroadcastReceiver
{
	final ChannelsFragment fragment;

	ChannelsUpdateReceiver(ChannelsFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		ArrayList<Channel> channels = intent.getParcelableArrayListExtra(ChannelsFragment.EXTRA_CHANNELS);
		ArrayList<String> countries = intent.getStringArrayListExtra(ChannelsFragment.EXTRA_LANGUAGES);

		// Both adapters are replaced, not updated, with ones built from the broadcast lists. They
		// use the receiver's context rather than the fragment's activity.
		fragment.channelAdapter = new ChannelAdapter(context, channels, fragment);
		fragment.recyclerView.setAdapter(fragment.channelAdapter);

		fragment.languageAdapter = new ArrayAdapter<>(context, R.layout.item_spinner_display, countries);
		fragment.languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fragment.spinner.setAdapter(fragment.languageAdapter);
	}
}
