/*
 * Rebuilds the player for the stored url after a playback error, counting attempts in
 * serviceState.
 */
package tv.talbetro.talbetro.service;

/**
 * Task for retrying to play a stream after playback error.
 */
class RadioPlayerRetryTask implements Runnable {
    final RadioPlayerEventListener eventListener;

    RadioPlayerRetryTask ( RadioPlayerEventListener eventListener ) {
        this.eventListener = eventListener;
    }

    @Override
    public void run () {
        // With no player nothing happens and the count stays; the error handler retries only below
        // 2, so serviceState goes 0 to 1, 1 to 2, then the next error broadcasts 24.
        if ( eventListener.radioService.player != null ) {
            eventListener.radioService.player.b ( eventListener.radioService.playerListener );
            eventListener.radioService.player.stop ();
            eventListener.radioService.player.release ();
            eventListener.radioService.player = null;

            eventListener.radioService.serviceState++;

            eventListener.radioService.startPlayback ( eventListener.radioService.url );
        }
    }
}
