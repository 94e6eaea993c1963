// Stands in for ExoPlayer 2.x's drm.FrameworkMediaCrypto (type argument only).
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
}
