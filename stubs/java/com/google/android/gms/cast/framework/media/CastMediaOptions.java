// Stands in for Play services' CastMediaOptions and its Builder under shrunk names (no Cast device is found to use them).
package com.google.android.gms.cast.framework.media;

public final class CastMediaOptions {
    public static final class Builder {
        /** setExpandedControllerActivityClassName. */
        public Builder a(String className) {
            return this;
        }

        /** build. */
        public CastMediaOptions a() {
            return new CastMediaOptions();
        }
    }
}
