/*
 * Holds one radio channel and parcels it. The inline CREATOR reads six values in the order
 * writeToParcel writes them and hands them to the constructor. The constructor fills channelId,
 * logoUrl, thumbnailUrl and streamUrl from id, imageUrl and url, so those aliases are never
 * written.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A radio channel. id/channelId, imageUrl/logoUrl/thumbnailUrl and url/streamUrl hold the same
 * value.
 */
public class RadioChannel implements Parcelable {
    public int id, channelId;
    public String name, description;
    public String imageUrl, logoUrl, thumbnailUrl;
    public String category;
    public String url, streamUrl;

    public static final Creator<RadioChannel> CREATOR = new Creator<RadioChannel>() {
        @Override
        public RadioChannel createFromParcel(Parcel in) {
            // The read order (an int, then five strings: name, description, imageUrl, category,
            // url) must stay in step with writeToParcel and with the constructor's argument order.
            return new RadioChannel(in.readInt(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString());
        }

        @Override
        public RadioChannel[] newArray(int size) {
            return new RadioChannel[size];
        }
    };

    public RadioChannel(int id, String name, String description, String imageUrl, String category, String url) {
        this.id = this.channelId = id;
        this.name = name;
        this.description = description;
        this.imageUrl = this.logoUrl = this.thumbnailUrl = imageUrl;
        this.category = category;
        this.url = this.streamUrl = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(category);
        dest.writeString(url);
    }
}
