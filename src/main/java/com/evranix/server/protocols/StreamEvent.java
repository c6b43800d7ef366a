/*
 * Wraps one int stream status for Binder transfer. writeToParcel sends it, and CREATOR rebuilds
 * the object through the private Parcel constructor, which reads that int back.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamEvent implements Parcelable {
    public int status;

    /**
     * Leaves status at 0 until the public field is assigned.
     */
    public StreamEvent() {

    }

    public StreamEvent(int status) {
        this.status = status;
    }

    public static final Parcelable.Creator<StreamEvent> CREATOR
            = new Parcelable.Creator<StreamEvent>() {
        public StreamEvent createFromParcel(Parcel in) {
            return new StreamEvent(in);
        }

        public StreamEvent[] newArray(int size) {
            return new StreamEvent[size];
        }
    };

    private StreamEvent(Parcel in) {
        status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only status, so a parcel built from a no-arg instance carries 0.
     */
    @Override
    public void writeToParcel(android.os.Parcel out, int flags) {
        out.writeInt(status);
    }

    @Override
    public String toString() {
        return String.format("StreamEvent{status=%d}", status);
    }

}
