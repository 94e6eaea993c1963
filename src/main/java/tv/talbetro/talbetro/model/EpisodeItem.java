package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * One recently watched item: a row of "recently_watched" with its meta data. The item's own id is
 * read as id, itemId, contentId or vodId; its type (0 channel, 1 VOD, 2 movie, 3 documentary,
 * 4 song, 5 radio) as itemType or type. Each pair of names holds the same value.
 */
public class EpisodeItem implements Parcelable {
    public long rowId;
    public int id, itemId, contentId, vodId;
    public int itemType, type;
    /** Playback position and duration in milliseconds. */
    public long position, duration;
    public String thumbnailUrl, imageUrl;
    public String name, title;
    public String description, url;
    public HashMap<String, String> metadata, meta;

    public static final Creator<EpisodeItem> CREATOR = new EpisodeItemCreator();

    public EpisodeItem(long rowId, int itemId, int itemType, long position, long duration, String thumbnailUrl,
                       String name, String description, String url, HashMap<String, String> metadata) {
        this.rowId = rowId;
        // One item id fills all four names; a later write to one name leaves the other three
        // unchanged.
        this.id = this.itemId = this.contentId = this.vodId = itemId;
        this.itemType = this.type = itemType;
        // Both are stored as given; nothing checks that position lies within duration.
        this.position = position;
        this.duration = duration;
        this.thumbnailUrl = this.imageUrl = thumbnailUrl;
        this.name = this.title = name;
        this.description = description;
        this.url = url;
        this.metadata = this.meta = metadata;
    }

    /**
     * Reads in writeToParcel's order. The cast of the map is unchecked, and a null map comes back
     * as null.
     */
    @SuppressWarnings("unchecked")
    EpisodeItem(Parcel in) {
        this(in.readLong(), in.readInt(), in.readInt(), in.readLong(), in.readLong(), in.readString(),
                in.readString(), in.readString(), in.readString(), (HashMap<String, String>) in.readSerializable());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowId);
        // id goes out and is read back as itemId, which refills id, itemId, contentId and vodId
        // alike.
        dest.writeInt(id);
        dest.writeInt(itemType);
        dest.writeLong(position);
        dest.writeLong(duration);
        dest.writeString(thumbnailUrl);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(url);
        // Only metadata is written; on reading, the constructor sets meta to the same map.
        dest.writeSerializable(metadata);
    }
}
