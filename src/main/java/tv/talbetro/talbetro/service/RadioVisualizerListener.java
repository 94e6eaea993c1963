/*
 * Forwards each FFT capture from the visualizer as a local broadcast carrying callback code 25 and
 * the raw bytes; waveform captures are ignored.
 */
package tv.talbetro.talbetro.service;

import android.content.Intent;
import android.media.audiofx.Visualizer;

/**
 * Listener for the audio visualizer capture.
 */
class RadioVisualizerListener implements Visualizer.OnDataCaptureListener {
    final RadioPlayerService radioService;

    RadioVisualizerListener ( RadioPlayerService radioService ) {
        this.radioService = radioService;
    }

    @Override
    public void onWaveFormDataCapture ( Visualizer visualizer, byte[] bytes, int i ) {

    }

    @Override
    public void onFftDataCapture ( Visualizer visualizer, byte[] bytes, int i ) {
        // The action and extra names must match what the receiving side registers for; the byte
        // array goes into the intent as received.
        final Intent intent = new Intent ( "tv.talbetro.talbetro.radioPlayerServiceCallbackAction" );
        intent.putExtra ( "extraServiceCallbackAction", 25 );
        intent.putExtra ( "extraServiceAudioData", bytes );

        radioService.broadcastManager.sendBroadcast ( intent );
    }
}
