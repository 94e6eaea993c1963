// Stands in for ExoPlayer 2.x's ExoPlaybackException; a is its type.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public final int a;

    public ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.a = type;
    }
}
