// Stands in for ExoPlayer 2.x's source.TrackGroupArray (passed to listeners only).
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
