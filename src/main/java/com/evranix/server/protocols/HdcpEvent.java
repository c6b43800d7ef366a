/*
 * Wraps one int HDCP status for transfer over Binder. The value goes out through writeToParcel and
 * comes back through CREATOR and the private Parcel constructor.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class HdcpEvent implements Parcelable {
    public int status;

    /**
     * Leaves status at 0, so callers assign the public field afterwards.
     */
    public HdcpEvent() {

    }

    public HdcpEvent(int status) {
        this.status = status;
    }

    public static final Parcelable.Creator<HdcpEvent> CREATOR
            = new Parcelable.Creator<HdcpEvent>() {
        public HdcpEvent createFromParcel(Parcel in) {
            return new HdcpEvent(in);
        }

        public HdcpEvent[] newArray(int size) {
            return new HdcpEvent[size];
        }
    };

    private HdcpEvent(Parcel in) {
        status = in.readInt();
    }

    /**
     * Returns 0 because the parcel holds only an int and no file descriptors.
     */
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
        return String.format("HdcpEvent{status=%d}", status);
    }

}
