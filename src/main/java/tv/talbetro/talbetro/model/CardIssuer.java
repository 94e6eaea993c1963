package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CardIssuer implements Parcelable{

    public long key;
    public String label;

    public CardIssuer(long key, String label) {
        this.key = key;
        this.label = label;
    }

    /**
     * Anything that shows this object by its toString displays the label, which may be null.
     */
    @Override
    public String toString() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // key is written before label, and the Parcel constructor reads them in that same order.
        dest.writeLong(this.key);
        dest.writeString(this.label);
    }

    public static final Creator<CardIssuer> CREATOR = new NamedItemCreator();

    protected CardIssuer(Parcel in) {
        this.key = in.readLong();
        this.label = in.readString();
    }

}
