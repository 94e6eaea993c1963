// Stands in for ExoPlayer 2.x's Format; j is the width, k the height.
package com.google.android.exoplayer2;

public final class Format {
    public int j;
    public int k;
}
