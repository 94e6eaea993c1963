/*
 * Holds one catalogue movie and carries it between Android components as a Parcelable. The
 * constructor fills each alias pair from one argument. writeToParcel writes only the first name of
 * each pair, plus the other fields, in the constructor's argument order. The Parcel constructor
 * reads them back in that same order and passes them to the main constructor, so the aliases are
 * rebuilt rather than carried. Adding a field means changing the constructor, the read list and
 * the write list together.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A movie of the catalogue. Values read under two names (title/name, genre/category,
 * thumbnailUrl/imageUrl, url/videoUrl) hold the same value.
 */
public class Movie2 implements Parcelable {
    public int id;
    public String title, name;
    public int genreId;
    public String genre;
    public String genreCode, category;
    public int languageId;
    public String language;
    public float rating;
    public String duration, releaseDate;
    public String thumbnailUrl, imageUrl;
    public String posterUrl, director, writer, description;
    public String url, videoUrl;
    public String trailerUrl;
    /**
     * Carried through a Parcel as one byte, 1 for true and 0 for false; on reading, any non-zero
     * byte counts as true.
     */
    public boolean downloadAllowed;

    public static final Creator<Movie2> CREATOR = new Movie2Creator();

    public Movie2(int id, String title, int genreId, String genre, String genreCode, int languageId, String language,
                  float rating, String duration, String releaseDate, String thumbnailUrl, String posterUrl,
                  String director, String writer, String description, String url, String trailerUrl,
                  boolean downloadAllowed) {
        this.id = id;
        this.title = this.name = title;
        this.genreId = genreId;
        this.genre = this.category = genre;
        this.genreCode = genreCode;
        this.languageId = languageId;
        this.language = language;
        this.rating = rating;
        this.duration = duration;
        this.releaseDate = releaseDate;
        this.thumbnailUrl = this.imageUrl = thumbnailUrl;
        this.posterUrl = posterUrl;
        this.director = director;
        this.writer = writer;
        this.description = description;
        this.url = this.videoUrl = url;
        this.trailerUrl = trailerUrl;
        this.downloadAllowed = downloadAllowed;
    }

    /**
     * Each read must match the type and position of its write in writeToParcel. Swapping two reads
     * of the same type, such as two strings, raises no error but puts the values in the wrong
     * fields.
     */
    Movie2(Parcel in) {
        this(in.readInt(), in.readString(), in.readInt(), in.readString(), in.readString(), in.readInt(),
                in.readString(), in.readFloat(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readByte() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Of the alias pairs only title, genre, thumbnailUrl and url are written; name, category,
        // imageUrl and videoUrl come back because the constructor copies them.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(genreId);
        dest.writeString(genre);
        dest.writeString(genreCode);
        dest.writeInt(languageId);
        dest.writeString(language);
        dest.writeFloat(rating);
        dest.writeString(duration);
        dest.writeString(releaseDate);
        dest.writeString(thumbnailUrl);
        dest.writeString(posterUrl);
        dest.writeString(director);
        dest.writeString(writer);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(trailerUrl);
        dest.writeByte((byte) (downloadAllowed ? 1 : 0));
    }
}
