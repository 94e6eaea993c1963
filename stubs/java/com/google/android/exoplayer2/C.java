// Stands in for ExoPlayer 2.x's C (constants).
package com.google.android.exoplayer2;

import java.util.UUID;

public final class C {
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
    /** PlayReady's DRM scheme. */
    public static final UUID d = new UUID(0x9A04F07998404286L, 0xAB92E65BE0885F95L);
    /** Duration of media that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
}
