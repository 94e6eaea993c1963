/*
 * Runnable that hides the progress bar in the player controls of the host VODActivity's channel
 * fragment.
 */
package tv.talbetro.talbetro.fragment;

import tv.talbetro.talbetro.activity.VODActivity;

class HideLoadingRunnable implements Runnable {

    final VODActivity host;

    HideLoadingRunnable(VODActivity host) {
        this.host = host;
    }

    @Override
    public void run() {
        host.channelFragment.playerControls.hideProgressBar();
    }

}
