/*
 * Carries one cast or crew entry as public fields and moves it through a Parcel.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of a movie's cast or crew.
 */
public class CastMember implements Parcelable {
    public int id, castCrewId;
    public String name, roles, description, photoUrl;

    public static final Creator<CastMember> CREATOR = new CastMemberCreator();

    public CastMember(int id, int castCrewId, String name, String roles, String description, String photoUrl) {
        this.id = id;
        this.castCrewId = castCrewId;
        this.name = name;
        this.roles = roles;
        this.description = description;
        this.photoUrl = photoUrl;
    }

    /**
     * Java evaluates arguments left to right, so this reads id, castCrewId, then four strings in
     * the same order writeToParcel writes them. Reordering either side breaks the round trip.
     */
    CastMember(Parcel in) {
        this(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(castCrewId);
        dest.writeString(name);
        dest.writeString(roles);
        dest.writeString(description);
        dest.writeString(photoUrl);
    }
}
