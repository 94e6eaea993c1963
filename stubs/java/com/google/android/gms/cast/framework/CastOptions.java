// Stands in for Play services' CastOptions and its Builder under shrunk names (no Cast device is found to use them).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public final class CastOptions {
    public static final class Builder {
        /** The session flag the app sets (resume / stop receiver / reconnect). */
        public Builder a(boolean value) {
            return this;
        }

        /** setCastMediaOptions. */
        public Builder a(CastMediaOptions mediaOptions) {
            return this;
        }

        /** setReceiverApplicationId. */
        public Builder a(String receiverApplicationId) {
            return this;
        }

        /** build. */
        public CastOptions a() {
            return new CastOptions();
        }
    }
}
