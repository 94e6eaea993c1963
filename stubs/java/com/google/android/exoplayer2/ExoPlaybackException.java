// Stands in for ExoPlayer 2.x's ExoPlaybackException; a is its type.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public int a;
}
