/*
 * Carries the authentication method chosen for a connection as a single int that can cross process
 * boundaries through a Parcel.
 */
package com.evranix.server.protocols.wfd;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthenticationParameters implements Parcelable {

    /**
     * These are the intended values for authenticationMethod, but neither the constructor nor the
     * Parcel reader checks them, so any int is kept as given.
     */
    public static final int AUTHENTICATION_METHOD_PBC = 0;
    public static final int AUTHENTICATION_METHOD_PIN = 1;

    public int authenticationMethod;

    public AuthenticationParameters(int inAuthenticationMethod) {
        this.authenticationMethod = inAuthenticationMethod;
    }

    protected AuthenticationParameters(Parcel in) {
        this.authenticationMethod = in.readInt();
    }

    public static final Creator<AuthenticationParameters> CREATOR = new Creator<AuthenticationParameters>() {
        @Override
        public AuthenticationParameters createFromParcel(Parcel in) {
            return new AuthenticationParameters(in);
        }

        @Override
        public AuthenticationParameters[] newArray(int size) {
            return new AuthenticationParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes exactly one int, which is the only value the Parcel constructor reads back.
        out.writeInt(this.authenticationMethod);

    }

    public int getAuthenticationMethod() {
        return authenticationMethod;
    }

}
