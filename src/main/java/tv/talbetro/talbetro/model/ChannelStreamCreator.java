/*
 * Serves as ChannelItem's CREATOR, rebuilding each item from a Parcel and allocating ChannelItem
 * arrays for unmarshalling lists.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ChannelStreamCreator implements Parcelable.Creator<ChannelItem>
{
    @Override
    public ChannelItem createFromParcel(Parcel parcel)
    {
        return new ChannelItem(parcel);
    }

    @Override
    public ChannelItem[] newArray(int size)
    {
        return new ChannelItem[size];
    }
}
