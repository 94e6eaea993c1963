// Stands in for ExoPlayer 2.x's upstream.DefaultAllocator.
package com.google.android.exoplayer2.upstream;

public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {
    }
}
