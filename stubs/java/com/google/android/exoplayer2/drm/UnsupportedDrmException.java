// Stands in for ExoPlayer 2.x's drm.UnsupportedDrmException.
package com.google.android.exoplayer2.drm;

public final class UnsupportedDrmException extends Exception {
}
