/*
 * Runnable that asks the owning PlayerControls to hide its controls when run.
 */
package tv.talbetro.talbetro.widget;

class ActionRunnable implements Runnable {
    final PlayerControls owner;

    ActionRunnable(PlayerControls controls) {
        owner = controls;
    }

    @Override
    public void run() {
        owner.hideControls();
    }
}
