package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * One offline download: the item it is of, the URLs to fetch it and its license, and the state of
 * the download. Type 1 is a VOD item and type 0 a movie. Some values are also read under a second
 * name (title/name, imageUrl/posterUrl, serverId/rowId, ...); both names hold the same value.
 */
public class DownloadItem implements Parcelable {
    public int id, itemId;
    public String title, name;
    public int type;
    public String imageUrl, posterUrl;
    public String description, subtitle;
    /** The offline stream to download. */
    public String mediaUrl, streamUrl;
    public String licenseUrl;
    /** The URL that gives the license custom data. */
    public String requestUrl, drmHeaders;
    public long expiryDuration;
    public int status;
    /** The id of the download on the server. */
    public long serverId, rowId;
    public long size, savedSize;
    /** The online stream and its license URLs. */
    public String videoUrl, onlineLicenseUrl, onlineTokenUrl;
    public HashMap<String, String> metadata;
    /** The download manager's id, -1 until the download is added. */
    public long downloadId = -1L;
    public String localPath, filePath;
    /** When the download finished; its expiry counts from here. */
    public long downloadTime, expiryStart;

    public static final Creator<DownloadItem> CREATOR = new DownloadItemCreator();

    public DownloadItem(int id, String title, int type, String imageUrl, String description, String mediaUrl,
                        String licenseUrl, String requestUrl, long duration, int status, long serverId, long size,
                        String videoUrl, String onlineLicenseUrl, String onlineTokenUrl, HashMap<String, String> metadata) {
        // The second names get the same values only here; a later write to one name leaves the
        // other as it was.
        this.id = this.itemId = id;
        this.title = this.name = title;
        this.type = type;
        this.imageUrl = this.posterUrl = imageUrl;
        this.description = this.subtitle = description;
        this.mediaUrl = this.streamUrl = mediaUrl;
        this.licenseUrl = licenseUrl;
        this.requestUrl = this.drmHeaders = requestUrl;
        // The constructor's duration argument is kept as expiryDuration.
        this.expiryDuration = duration;
        this.status = status;
        this.serverId = this.rowId = serverId;
        this.size = this.savedSize = size;
        this.videoUrl = videoUrl;
        this.onlineLicenseUrl = onlineLicenseUrl;
        this.onlineTokenUrl = onlineTokenUrl;
        this.metadata = metadata;
    }

    /**
     * The cast is unchecked: whatever map writeSerializable stored comes back typed as
     * HashMap<String, String>, and a null map comes back as null.
     */
    @SuppressWarnings("unchecked")
    DownloadItem(Parcel in) {
        this(in.readInt(), in.readString(), in.readInt(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readLong(), in.readInt(), in.readLong(), in.readLong(),
                in.readString(), in.readString(), in.readString(), (HashMap<String, String>) in.readSerializable());
        // These three are not constructor arguments, so they are read after it, in the order they
        // close writeToParcel.
        downloadId = in.readLong();
        localPath = filePath = in.readString();
        // One parcelled value fills both downloadTime and expiryStart, and one fills both
        // localPath and filePath.
        downloadTime = expiryStart = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeInt(id);
        // Only the first name of each pair is written; the constructor refills the second on
        // reading.
        dest.writeString(title);
        dest.writeInt(type);
        dest.writeString(imageUrl);
        dest.writeString(description);
        dest.writeString(mediaUrl);
        dest.writeString(licenseUrl);
        dest.writeString(requestUrl);
        dest.writeLong(expiryDuration);
        dest.writeInt(status);
        dest.writeLong(serverId);
        dest.writeLong(size);
        dest.writeString(videoUrl);
        dest.writeString(onlineLicenseUrl);
        dest.writeString(onlineTokenUrl);
        // A null metadata is written as null and read back as null.
        dest.writeSerializable(metadata);
        // downloadId is written even while it is -1, so an item not yet added still has -1 after a
        // round trip.
        dest.writeLong(downloadId);
        dest.writeString(localPath);
        dest.writeLong(downloadTime);
    }
}
