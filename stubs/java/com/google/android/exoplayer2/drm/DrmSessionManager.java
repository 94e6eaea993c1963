// Stands in for ExoPlayer 2.x's drm.DrmSessionManager.
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T> {
}
