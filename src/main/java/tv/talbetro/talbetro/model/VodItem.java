/*
 * Holds one catch-up item and parcels it. The constructor spreads the values over their alias
 * names. writeToParcel writes the thirteen constructor values in argument order and then status.
 * The Parcel constructor passes the first thirteen reads to the constructor and reads status
 * afterwards, since the constructor does not take it.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One catch-up (VOD) item of a channel. Values read under two names (title/name,
 * imageUrl/imagePoster/thumbnailUrl, licenseKeyUrl/tokenUrl, downloadAllowed/downloadable) hold
 * the same value.
 */
public class VodItem implements Parcelable {
    public int id;
    public String title, name;
    public String description, date, time, url;
    public String imageUrl, imagePoster, thumbnailUrl;
    /**
     * Kept as a raw byte and carried through the Parcel unchanged, unlike the boolean flags, which
     * are reduced to 1 or 0.
     */
    public byte favorite;
    public int channelId;
    public boolean dashMedia;
    public String licenseUrl;
    public String licenseKeyUrl, tokenUrl;
    public boolean downloadAllowed, downloadable;
    /** The download state shown by the list. */
    public int status;

    public static final Creator<VodItem> CREATOR = new VodItemCreator();

    public VodItem(int id, String title, String description, String date, String time, String url, String imageUrl,
                   byte favorite, int channelId, boolean dashMedia, String licenseUrl, String licenseKeyUrl,
                   boolean downloadAllowed) {
        this.id = id;
        this.title = this.name = title;
        this.description = description;
        this.date = date;
        this.time = time;
        this.url = url;
        this.imageUrl = this.imagePoster = this.thumbnailUrl = imageUrl;
        this.favorite = favorite;
        this.channelId = channelId;
        this.dashMedia = dashMedia;
        this.licenseUrl = licenseUrl;
        this.licenseKeyUrl = this.tokenUrl = licenseKeyUrl;
        this.downloadAllowed = this.downloadable = downloadAllowed;
    }

    VodItem(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readByte(), in.readInt(), in.readByte() != 0, in.readString(), in.readString(),
                in.readByte() != 0);
        // Must stay the last read, because status is the last value writeToParcel writes. It
        // cannot be read before the this(...) call, since that call must come first in a
        // constructor.
        status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeByte(favorite);
        dest.writeInt(channelId);
        // dashMedia and downloadAllowed go as 1 or 0; on reading, downloadable is rebuilt from
        // downloadAllowed by the constructor.
        dest.writeByte((byte) (dashMedia ? 1 : 0));
        dest.writeString(licenseUrl);
        dest.writeString(licenseKeyUrl);
        dest.writeByte((byte) (downloadAllowed ? 1 : 0));
        dest.writeInt(status);
    }
}
