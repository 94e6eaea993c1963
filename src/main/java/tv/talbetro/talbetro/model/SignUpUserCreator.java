/*
 * Rebuilds SignUpUser objects from a Parcel through their Parcel constructor and allocates typed
 * arrays during Parcelable unmarshalling.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

final class SignUpUserCreator implements Parcelable.Creator<SignUpUser> {
    @Override
    public SignUpUser createFromParcel(Parcel parcel) {
        return new SignUpUser(parcel);
    }

    @Override
    public SignUpUser[] newArray(int size) {
        return new SignUpUser[size];
    }
}
