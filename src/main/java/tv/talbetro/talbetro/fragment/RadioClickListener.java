/*
 * Handles a dialog button by stopping any cast and opening the radio screen on the channel at a
 * position captured when the listener was built.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import tv.talbetro.talbetro.activity.RadiosActivity;

class RadioClickListener implements DialogInterface.OnClickListener {
    final RecentlyWatchedFragment2 fragment;
    final int position;

    RadioClickListener(RecentlyWatchedFragment2 radioFragment, int i) {
        this.fragment = radioFragment;
        this.position = i;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Casting is stopped before the radio screen opens.
        this.fragment.castManager.stopCasting(true);
        Intent intent = new Intent(this.fragment.getActivity(), RadiosActivity.class);
        // The id is read from the adapter at click time, so the position must still be valid then.
        intent.putExtra("extraInitialRadioChannelId", this.fragment.adapter.getItem(this.position).id);
        this.fragment.startActivity(intent);
    }
}
