/*
 * Rebuilds Channel objects from a Parcel through their Parcel constructor and allocates typed
 * arrays for Parcelable unmarshalling.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ChannelCreator implements Parcelable.Creator<Channel>
{
    @Override
    public Channel createFromParcel(Parcel parcel)
    {
        return new Channel(parcel);
    }

    @Override
    public Channel[] newArray(int size)
    {
        return new Channel[size];
    }
}
