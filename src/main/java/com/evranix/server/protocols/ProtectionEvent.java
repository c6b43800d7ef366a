/*
 * Wraps one int protection status for Binder transfer. writeToParcel writes it, and CREATOR
 * rebuilds the object through the private Parcel constructor, which reads the same int.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class ProtectionEvent implements Parcelable {
    public int status;

    /**
     * Leaves status at 0.
     */
    public ProtectionEvent() {

    }

    public ProtectionEvent(int status) {
        this.status = status;
    }

    /**
     * Parcel looks up this public static field by the name CREATOR, so it cannot be renamed.
     */
    public static final Parcelable.Creator<ProtectionEvent> CREATOR
            = new Parcelable.Creator<ProtectionEvent>() {
        public ProtectionEvent createFromParcel(Parcel in) {
            return new ProtectionEvent(in);
        }

        public ProtectionEvent[] newArray(int size) {
            return new ProtectionEvent[size];
        }
    };

    private ProtectionEvent(Parcel in) {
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
        return String.format("ProtectionEvent{status=%d}", status);
    }

}
