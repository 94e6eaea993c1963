/*
 * Runnable that sets up the service's visualizer with captureSize, read when it runs rather than
 * when created.
 */
package tv.talbetro.talbetro.service;

/**
 * Task for starting the visualizer.
 */
class RadioPlayerStartTask implements Runnable {
    final RadioPlayerService radioService;

    RadioPlayerStartTask ( RadioPlayerService radioService ) {
        this.radioService = radioService;
    }

    @Override
    public void run () {
        radioService.setupVisualizer ( radioService.captureSize );
    }
}
