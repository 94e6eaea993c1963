// Stands in for ExoPlayer 2.x's drm.FrameworkMediaDrm.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

public final class FrameworkMediaDrm {
    /**
     * Never throws here, unlike ExoPlayer, which throws UnsupportedDrmException for a DRM scheme
     * the device lacks.
     */
    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        return new FrameworkMediaDrm();
    }
}
