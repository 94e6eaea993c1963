// Stands in for Play services' CastMediaOptions and its Builder under shrunk names.
package com.google.android.gms.cast.framework.media;

public final class CastMediaOptions {
    String expandedControllerActivityClassName;

    public static final class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        /** setExpandedControllerActivityClassName. */
        public Builder a(String className) {
            options.expandedControllerActivityClassName = className;
            return this;
        }

        /** build. */
        public CastMediaOptions a() {
            return options;
        }
    }
}
