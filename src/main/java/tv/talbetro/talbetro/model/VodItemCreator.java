/*
 * Rebuilds VodItem objects from a Parcel through their Parcel constructor and allocates typed
 * arrays for Parcelable unmarshalling.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class VodItemCreator implements Parcelable.Creator<VodItem>
{
    @Override
    public VodItem createFromParcel(Parcel parcel)
    {
        return new VodItem(parcel);
    }

    @Override
    public VodItem[] newArray(int size)
    {
        return new VodItem[size];
    }
}
