package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stream of a channel. Its name becomes a radio button label in StreamPickerDialog. enabled
 * (DRM), language (license URL) and code (token URL) are also read under the drm and hss names.
 */
public class ChannelItem implements Parcelable {

    public int streamIndex;
    public String name;
    public String url;
    public boolean enabled, drmEnabled, hss;
    public String language, drmLicenseUrl, drmInfo;
    public String code, drmKey, streamId;

    public static final Creator<ChannelItem> CREATOR = new ChannelStreamCreator();

    public ChannelItem(int streamIndex, String name, String url, boolean enabled, String language, String code) {
        this.streamIndex = streamIndex;
        this.name = name;
        this.url = url;
        this.enabled = this.drmEnabled = this.hss = enabled;
        this.language = this.drmLicenseUrl = this.drmInfo = language;
        this.code = this.drmKey = this.streamId = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor. enabled travels as one
        // byte, 1 or 0.
        dest.writeInt(this.streamIndex);
        dest.writeString(this.name);
        dest.writeString(this.url);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeString(this.language);
        dest.writeString(this.code);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Any nonzero byte counts as
     * enabled.
     */
    protected ChannelItem(Parcel in) {
        this.streamIndex = in.readInt();
        this.name = in.readString();
        this.url = in.readString();
        this.enabled = this.drmEnabled = this.hss = in.readByte() != 0;
        this.language = this.drmLicenseUrl = this.drmInfo = in.readString();
        this.code = this.drmKey = this.streamId = in.readString();
    }

}
