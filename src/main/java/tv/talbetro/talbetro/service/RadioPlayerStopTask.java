/*
 * Runnable that stops the radio service, reached through the focus listener that schedules it 30
 * seconds after a full focus loss.
 */
package tv.talbetro.talbetro.service;

/**
 * Task for stopping the player.
 */
class RadioPlayerStopTask implements Runnable {
    final RadioAudioFocusListener focusListener;

    RadioPlayerStopTask ( RadioAudioFocusListener focusListener ) {
        this.focusListener = focusListener;
    }

    @Override
    public void run () {
        focusListener.radioService.stopSelf ();
    }
}
