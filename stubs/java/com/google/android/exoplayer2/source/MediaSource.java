// Stands in for ExoPlayer 2.x's source.MediaSource.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
