/*
 * Carries one documentary as public fields and moves it through a Parcel.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A documentary. title/name, posterUrl/imageUrl/thumbnailUrl and url/videoUrl hold the same value.
 */
public class Documentary implements Parcelable {
    public int id;
    public String title, name;
    public String description;
    public String posterUrl, imageUrl, thumbnailUrl;
    public String language, genre, duration;
    public String url, videoUrl;

    public static final Creator<Documentary> CREATOR = new DocumentaryCreator();

    public Documentary(int id, String title, String description, String posterUrl, String language, String genre,
                       String duration, String url) {
        this.id = id;
        this.title = this.name = title;
        this.description = description;
        // One value fills three fields here, and each is a separate field afterwards, so changing
        // imageUrl later leaves posterUrl and thumbnailUrl as they were.
        this.posterUrl = this.imageUrl = this.thumbnailUrl = posterUrl;
        this.language = language;
        this.genre = genre;
        this.duration = duration;
        this.url = this.videoUrl = url;
    }

    Documentary(Parcel in) {
        // Reads id, then seven strings, in the constructor's parameter order, which writeToParcel
        // follows. name, imageUrl, thumbnailUrl and videoUrl are not written; they are rebuilt
        // from title, posterUrl and url, so values set only in them do not survive parcelling.
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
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
        dest.writeString(posterUrl);
        dest.writeString(language);
        dest.writeString(genre);
        dest.writeString(duration);
        dest.writeString(url);
    }
}
