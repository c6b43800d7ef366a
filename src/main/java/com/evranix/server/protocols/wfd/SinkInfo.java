/*
 * Describes one discovered sink: its MAC address, SSID, EDID, availability and busy state, and the
 * authentication methods it accepts. Values are set once through a constructor and afterwards only
 * read through getters. The Parcel constructor and writeToParcel mirror each other field by field,
 * with booleans sent as ints.
 */
package com.evranix.server.protocols.wfd;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains information about WFD sinks discovered using
 * {@link Wfd#discoverSinks(android.net.wifi.p2p.WifiP2pManager.ActionListener)}
 * @hide
 */
public class SinkInfo implements Parcelable{
    
    /**
     * The string fields start empty so that an instance made with the no-argument constructor
     * still has non-null strings for toString and the parcel.
     */
    private String mMacAddress = "";
    private String mSsid = "";
    private boolean mAvailable;
    private String mEdid = "";
    /**
     * Empty after the no-argument constructor, so toString and the parcel have a list to take.
     */
    private List<Integer> mSupportedAuthenticationMethods = new ArrayList<Integer>();
    private boolean mBusy;
    
    public SinkInfo() {
    }
    
    /**
     * Arguments are stored as given, including null, and the list is kept by reference.
     */
    public SinkInfo(String macAddress, String ssid, boolean available, String edid, 
            List<Integer> supportedAuthenticationMethods, boolean busy) {
        mMacAddress = macAddress;
        mSsid = ssid;
        mAvailable = available;
        mEdid = edid;
        mSupportedAuthenticationMethods = supportedAuthenticationMethods;
        mBusy = busy;
    }
    
    private SinkInfo(Parcel in) {
        mMacAddress = in.readString();
        mSsid = in.readString();
        // Any int other than 1 is read as false; writeToParcel only ever writes 1 or 0.
        mAvailable = in.readInt() == 1;
        mEdid = in.readString();
        // Reads the list that writeList stored at this position, passing a null class loader; the
        // elements written here are Integers, which need no app class to rebuild.
        mSupportedAuthenticationMethods = in.readArrayList(null);
        mBusy = in.readInt() == 1;
    }
    
    public static final Parcelable.Creator<SinkInfo> CREATOR = new Parcelable.Creator<SinkInfo>() {

        @Override
        public SinkInfo createFromParcel(Parcel source) {
            return new SinkInfo(source);
        }

        @Override
        public SinkInfo[] newArray(int size) {
            return new SinkInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mMacAddress);
        out.writeString(mSsid);
        out.writeInt(mAvailable ? 1 : 0);
        out.writeString(mEdid);
        out.writeList(mSupportedAuthenticationMethods);
        out.writeInt(mBusy ? 1 : 0);
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public List<Integer> getSupportedAuthenticationMethods() {
        return mSupportedAuthenticationMethods;
    }

    public String getSsid() {
        return mSsid;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public String getEdid() {
        return mEdid;
    }

    public boolean isBusy() {
        return mBusy;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // For a sink supporting PBC and PIN this builds "0, 1, " with the trailing separator
        // included; an empty list gives an empty string.
        for(Integer method : mSupportedAuthenticationMethods) {
            builder.append(method + ", ");
        }
        return String.format("SinkInfo{macAddress=%s, SSID=%s, available=%s, EDID=%s, busy=%s, " +
                        "mSupportedAuthenticationMethods=%s}",
                mMacAddress,
                mSsid,
                Boolean.toString(mAvailable),
                mEdid,
                Boolean.toString(mBusy),
                builder.toString());
    }
}
