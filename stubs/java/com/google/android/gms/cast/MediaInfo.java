// Stands in for Play services' Cast MediaInfo (a is setContentType; no Cast device is found to send it to).
package com.google.android.gms.cast;

public final class MediaInfo {
    public static class Builder {
        public Builder(String contentId) {
        }

        public Builder setStreamType(int streamType) {
            return this;
        }

        public Builder a(String contentType) {
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo();
        }
    }
}
