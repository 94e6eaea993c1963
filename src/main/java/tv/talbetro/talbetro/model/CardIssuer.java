package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CardIssuer implements Parcelable{

    public long id;
    public String name;

    public CardIssuer(long key, String label) {
        this.id = key;
        this.name = label;
    }

    /**
     * Anything that shows this object by its toString displays the name, which may be null.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is written before name, and the Parcel constructor reads them in that same order.
        dest.writeLong(this.id);
        dest.writeString(this.name);
    }

    public static final Creator<CardIssuer> CREATOR = new NamedItemCreator();

    protected CardIssuer(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
    }

}
