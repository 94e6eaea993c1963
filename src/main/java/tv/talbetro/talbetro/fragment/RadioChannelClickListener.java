/*
 * A dialog button handler that switches the home fragment's session tracker to local playback and
 * opens RadiosActivity on the radio channel stored as the given view's tag. Which button was
 * pressed is ignored.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import tv.talbetro.talbetro.activity.RadiosActivity;
import tv.talbetro.talbetro.model.RadioChannel;

class RadioChannelClickListener implements DialogInterface.OnClickListener {

    final HomeFragment owner;
    final View view;

    RadioChannelClickListener(HomeFragment owner, View view) {
        super();
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Local playback is set before the activity starts.
        this.owner.sessionTracker.setLocalPlayback(true);

        // The view's tag must be a RadioChannel, or the cast throws.
        RadioChannel channel = (RadioChannel) this.view.getTag();
        Intent radioIntent = new Intent(this.owner.getActivity(), RadiosActivity.class);
        radioIntent.putExtra("extraInitialRadioChannelId", channel.channelId);

        this.owner.startActivity(radioIntent);
    }

}
