// Stands in for ExoPlayer 2.x's Timeline (passed to listeners only).
package com.google.android.exoplayer2;

public final class Timeline {
}
