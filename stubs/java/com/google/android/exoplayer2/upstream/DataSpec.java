// Stands in for ExoPlayer 2.x's upstream.DataSpec (passed to listeners only).
package com.google.android.exoplayer2.upstream;

public final class DataSpec {
}
