/*
 * Serves as CardIssuer's CREATOR, rebuilding each issuer from a Parcel, id then name, and
 * allocating CardIssuer arrays.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class NamedItemCreator implements Parcelable.Creator<CardIssuer>
{
    @Override
    public CardIssuer createFromParcel(Parcel parcel)
    {
        return new CardIssuer(parcel);
    }

    @Override
    public CardIssuer[] newArray(int size)
    {
        return new CardIssuer[size];
    }
}
