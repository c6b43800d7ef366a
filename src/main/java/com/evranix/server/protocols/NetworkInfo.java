package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Network state of a connection: the peer's address and one of the status codes listed in
 * EvranixNetworkInfo (2 is disconnected).
 */
public class NetworkInfo implements Parcelable {
    public String peerAddress;
    public int status;

    public NetworkInfo() {

    }

    /**
     * Parcel finds this field by name when rebuilding a NetworkInfo, so it must stay public and
     * static.
     */
    public static final Parcelable.Creator<NetworkInfo> CREATOR
            = new Parcelable.Creator<NetworkInfo>() {
        public NetworkInfo createFromParcel(Parcel in) {
            return new NetworkInfo(in);
        }

        public NetworkInfo[] newArray(int size) {
            return new NetworkInfo[size];
        }
    };

    /**
     * Reads the address, then the status, in the order writeToParcel writes them.
     */
    private NetworkInfo(Parcel in) {
        peerAddress = in.readString();
        status = in.readInt();
    }

    @Override
    public int describeContents() {
        // Only a string and an int are written, no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor. A null address is read back as null.
        out.writeString(peerAddress);
        out.writeInt(status);
    }

    @Override
    public String toString() {
        return String.format("NetworkInfo{peerAddress=%s, status=%d}", peerAddress, status);
    }

}
