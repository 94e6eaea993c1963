// Stands in for ExoPlayer 2.x's upstream.BandwidthMeter.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
