// Stands in for ExoPlayer 2.x's Format; j is the width, k the height.
package com.google.android.exoplayer2;

public final class Format {
    public final int j;
    public final int k;

    public Format(int width, int height) {
        this.j = width;
        this.k = height;
    }
}
