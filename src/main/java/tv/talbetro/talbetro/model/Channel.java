/*
 * Carries one channel as public fields and moves it through a Parcel.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A live TV channel. name/title and imageUrl/thumbnailUrl hold the same value. favoriteStatus 1
 * marks a favourite, 2 a favourite change that waits for the server.
 */
public class Channel implements Parcelable {
    public int id;
    public String name, title;
    public String category, country;
    public String imageUrl, thumbnailUrl;
    public byte favoriteStatus;

    public static final Creator<Channel> CREATOR = new ChannelCreator();

    public Channel(int id, String name, String category, String country, String imageUrl, byte favoriteStatus) {
        this.id = id;
        // The aliases are set only here, so a later change to one name does not reach the other.
        this.name = this.title = name;
        this.category = category;
        this.country = country;
        this.imageUrl = this.thumbnailUrl = imageUrl;
        this.favoriteStatus = favoriteStatus;
    }

    Channel(Parcel in) {
        // Reads in the order writeToParcel writes. title and thumbnailUrl are not parcelled: they
        // are rebuilt from name and imageUrl, so a value set only in title is lost after a round
        // trip.
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readByte());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(category);
        dest.writeString(country);
        dest.writeString(imageUrl);
        // Stored as a byte, so values outside -128 to 127 cannot be represented.
        dest.writeByte(favoriteStatus);
    }
}
