// Stands in for Play services' CastOptions and its Builder under shrunk names.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public final class CastOptions {
    boolean flag;
    CastMediaOptions mediaOptions;
    String receiverApplicationId;

    public static final class Builder {
        private final CastOptions options = new CastOptions();

        /** The session flag the app sets (resume / stop receiver / reconnect). */
        public Builder a(boolean value) {
            options.flag = value;
            return this;
        }

        /** setCastMediaOptions. */
        public Builder a(CastMediaOptions mediaOptions) {
            options.mediaOptions = mediaOptions;
            return this;
        }

        /** setReceiverApplicationId. */
        public Builder a(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        /** build. */
        public CastOptions a() {
            return options;
        }
    }
}
