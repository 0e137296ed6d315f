package com.google.android.gms.wallet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Play services' masked wallet (Android Pay), which the shop reads the buyer's email
 * from.
 */
public class MaskedWallet implements Parcelable {

    private final String email;

    /**
     * Play services gives MaskedWallet no public constructor; this stub builds one from an email.
     */
    public MaskedWallet(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
    }

    public static final Creator<MaskedWallet> CREATOR = new Creator<MaskedWallet>() {
        @Override
        public MaskedWallet createFromParcel(Parcel source) {
            return new MaskedWallet(source.readString());
        }

        @Override
        public MaskedWallet[] newArray(int size) {
            return new MaskedWallet[size];
        }
    };
}
