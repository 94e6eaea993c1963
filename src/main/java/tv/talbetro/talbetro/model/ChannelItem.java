/*
 * Holds one stream of a channel (index, name, url, enabled flag, language and code) and flattens
 * it into a Parcel, so lists of streams can travel in fragment arguments.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelItem implements Parcelable {

    public int streamIndex;
    public String name;
    public String url;
    public boolean enabled;
    public String language;
    public String code;

    /**
     * Delegates rebuilding to ChannelStreamCreator, which calls the Parcel constructor below.
     */
    public static final Creator<ChannelItem> CREATOR = new ChannelStreamCreator();

    public ChannelItem(int streamIndex, String name, String url, boolean enabled, String language, String code) {
        this.streamIndex = streamIndex;
        this.name = name;
        this.url = url;
        this.enabled = enabled;
        this.language = language;
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.streamIndex);
        dest.writeString(this.name);
        dest.writeString(this.url);
        // Parcel gets the boolean as a byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeString(this.language);
        dest.writeString(this.code);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field onto the wrong value.
     */
    protected ChannelItem(Parcel in) {
        this.streamIndex = in.readInt();
        this.name = in.readString();
        this.url = in.readString();
        this.enabled = in.readByte() != 0;
        this.language = in.readString();
        this.code = in.readString();
    }

}
