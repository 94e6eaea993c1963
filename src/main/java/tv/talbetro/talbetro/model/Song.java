/*
 * Holds one song and parcels it. The constructor spreads each of its eight arguments over their
 * alias names. writeToParcel writes those eight values in argument order, and the Parcel
 * constructor reads them back in that order into the constructor, so every alias is rebuilt from
 * one written value.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A song. Values read under several names (title/name, singer/subtitle, language/tag, genre/category,
 * poster/posterUrl/imageUrl/thumbnailUrl, url/streamUrl) hold the same value.
 */
public class Song implements Parcelable {
    public int id;
    public String title, name;
    public String singer, subtitle;
    public String description, language;
    public String genre, category, tag;
    public String poster, posterUrl, imageUrl, thumbnailUrl;
    public String url, streamUrl;

    public static final Creator<Song> CREATOR = new SongCreator();

    public Song(int id, String title, String singer, String description, String language, String genre,
                String poster, String url) {
        this.id = id;
        this.title = this.name = title;
        this.singer = this.subtitle = singer;
        this.description = description;
        this.language = this.tag = language;
        this.genre = this.category = genre;
        // All four picture names share one value at construction; assigning one of these fields
        // directly later does not change the other three.
        this.poster = this.posterUrl = this.imageUrl = this.thumbnailUrl = poster;
        this.url = this.streamUrl = url;
    }

    Song(Parcel in) {
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be added to this list, to the Parcel constructor and to the main
        // constructor at the same position.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(singer);
        dest.writeString(description);
        dest.writeString(language);
        dest.writeString(genre);
        dest.writeString(poster);
        dest.writeString(url);
    }
}
