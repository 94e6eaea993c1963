/*
 * Rebuilds CastMember objects from a Parcel through their Parcel constructor and allocates typed
 * arrays during Parcelable unmarshalling.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class CastMemberCreator implements Parcelable.Creator<CastMember> {
    @Override
    public CastMember createFromParcel(Parcel parcel) {
        return new CastMember(parcel);
    }

    @Override
    public CastMember[] newArray(int size) {
        return new CastMember[size];
    }
}
