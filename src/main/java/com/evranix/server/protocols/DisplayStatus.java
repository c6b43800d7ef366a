/*
 * Carries a single int display status across Binder as a Parcelable. writeToParcel and the private
 * Parcel constructor move that one int, and CREATOR is the entry point the framework uses to
 * rebuild the object.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class DisplayStatus implements Parcelable
{
    public int status;

    public DisplayStatus()
    {

    }

    public DisplayStatus(int status)
    {
        this.status = status;
    }

    /**
     * Must stay public static final and named CREATOR, because Parcel looks it up by that name to
     * unmarshal this type.
     */
    public static final Parcelable.Creator<DisplayStatus> CREATOR
            = new Parcelable.Creator<DisplayStatus>() {
        public DisplayStatus createFromParcel(Parcel in) {
            return new DisplayStatus(in);
        }

        public DisplayStatus[] newArray(int size) {
            return new DisplayStatus[size];
        }
    };

    private DisplayStatus(Parcel in) {
        status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status);
    }

    @Override
    public String toString() {
        return String.format("DisplayStatus{status=%d}", status);
    }

}
