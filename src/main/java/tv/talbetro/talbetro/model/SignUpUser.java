/*
 * Collects the sign-up choices and personal details step by step and parcels them between screens.
 * The choice fields are set directly. update then sets the personal details and copies countryId
 * into countryCode, so countryId must be set before update runs. The Parcel constructor reads the
 * choices first and only then calls update, which rebuilds mobileNumber and countryCode without
 * their being written.
 */
package tv.talbetro.talbetro.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The details gathered along the sign-up screens. mobile and mobileNumber hold the same value;
 * the country code sent with the mobile number is the chosen country's id.
 */
public class SignUpUser implements Parcelable {
    public String countryId, languageId, packageId, subscriptionId;
    public boolean upgradable, autoUpgrade, scratchCardDisabled;
    public String firstName, lastName, email, mobile, mobileNumber, postalCode, countryCode;

    public static final Creator<SignUpUser> CREATOR = new SignUpUserCreator();

    public SignUpUser() {
    }

    SignUpUser(Parcel in) {
        countryId = in.readString();
        languageId = in.readString();
        packageId = in.readString();
        subscriptionId = in.readString();
        // Each flag travels as one byte, 1 or 0, and any non-zero byte reads back as true.
        upgradable = in.readByte() != 0;
        autoUpgrade = in.readByte() != 0;
        scratchCardDisabled = in.readByte() != 0;
        update(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public void update(String firstName, String lastName, String email, String mobile, String postalCode) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.mobile = this.mobileNumber = mobile;
        this.postalCode = postalCode;
        // Takes countryId as it is at this moment; if countryId changes later, countryCode keeps
        // the old value until update is called again.
        this.countryCode = countryId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryId);
        dest.writeString(languageId);
        dest.writeString(packageId);
        dest.writeString(subscriptionId);
        dest.writeByte((byte) (upgradable ? 1 : 0));
        dest.writeByte((byte) (autoUpgrade ? 1 : 0));
        dest.writeByte((byte) (scratchCardDisabled ? 1 : 0));
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(postalCode);
    }
}
