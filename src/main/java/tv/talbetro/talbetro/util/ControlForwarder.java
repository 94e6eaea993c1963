/*
 * Relays Cast status callbacks from a CastMediaController to the CastManager's playbackListener,
 * mapping each of the six events to one PlaybackListener method in declared order: status to play,
 * metadata to pause, queue to stop, preload to buffering, request sent to complete, and ad break
 * to idle. Nothing is sent while the listener is null, and the field is read at each event, so
 * setting it later takes effect at once.
 */
package tv.talbetro.talbetro.util;

class ControlForwarder implements CastMediaController.StatusListener {
    final CastManager controller;

    ControlForwarder(CastManager controller) {
        this.controller = controller;
    }

    @Override
    public void onStatusChanged() {
        if(controller.playbackListener != null){
            controller.playbackListener.onPlay();
        }
    }

    @Override
    public void onMetadataChanged() {
        if(controller.playbackListener != null){
            controller.playbackListener.onPause();
        }
    }

    @Override
    public void onQueueChanged() {
        if(controller.playbackListener != null){
            controller.playbackListener.onStop();
        }
    }

    @Override
    public void onPreloadChanged() {
        if(controller.playbackListener != null){
            controller.playbackListener.onBuffering();
        }
    }

    @Override
    public void onRequestSent() {
        if(controller.playbackListener != null){
            controller.playbackListener.onComplete();
        }
    }

    @Override
    public void onAdBreakChanged() {
        if(controller.playbackListener != null){
            controller.playbackListener.onIdle();
        }
    }
}
