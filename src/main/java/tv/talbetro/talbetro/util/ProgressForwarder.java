/*
 * Passes each progress tick from the controller's progress callback on to the CastManager's
 * progressListener unchanged, or drops it while no listener is set.
 */
package tv.talbetro.talbetro.util;

class ProgressForwarder implements CastMediaController.ProgressCallback {
    final CastManager controller;

    ProgressForwarder(CastManager controller) {
        this.controller = controller;
    }

    @Override
    public void onProgress(long cast, long duration) {
        if(controller.progressListener != null){
            controller.progressListener.onProgress(cast, duration);
        }
    }
}
