/*
 * A dialog button handler that switches the home fragment's session tracker to local playback and
 * opens RadiosActivity without an initial channel. Which button was pressed is ignored.
 */
package tv.talbetro.talbetro.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import tv.talbetro.talbetro.activity.RadiosActivity;

class RadiosDialogClickListener implements DialogInterface.OnClickListener {

    final HomeFragment owner;

    RadiosDialogClickListener(HomeFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.sessionTracker.setLocalPlayback(true);

        Intent radioIntent = new Intent(this.owner.getActivity(), RadiosActivity.class);
        this.owner.startActivity(radioIntent);
    }

}
