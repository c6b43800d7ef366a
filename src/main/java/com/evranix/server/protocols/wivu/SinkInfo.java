/*
 * Carries a sink's IP address, audio and video ports and audio and video type codes as a
 * Parcelable, so it can cross process boundaries. writeToParcel and the private Parcel constructor
 * must use the same field order (one string, then four ints), and CREATOR is how a Parcel rebuilds
 * the object.
 */
package com.evranix.server.protocols.wivu;

import android.os.Parcel;
import android.os.Parcelable;

public class SinkInfo implements Parcelable {
    private String mIpAddress;
    private int mAudioPort;
    private int mVideoPort;
    private int mAudioType;
    private int mVideoType;

    /**
     * Android uses this to unmarshal; createFromParcel hands the Parcel to the private
     * constructor, which reads the fields back.
     */
    public static final Parcelable.Creator<SinkInfo> CREATOR
            = new Parcelable.Creator<SinkInfo>() {
                public SinkInfo createFromParcel(Parcel in) {
                    return new SinkInfo(in);
                }

                public SinkInfo[] newArray(int size) {
                    return new SinkInfo[size];
                }
            };

    public SinkInfo() {
        // IP becomes an empty string rather than null; ports and types keep the int default of 0.
        mIpAddress = new String();
    }

    public SinkInfo(String ipAddress, int audioPort, int videoPort, int audioType, int videoType) {
        this.mIpAddress = ipAddress;
        this.mAudioPort = audioPort;
        this.mVideoPort = videoPort;
        this.mAudioType = audioType;
        this.mVideoType = videoType;
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side silently swaps
     * values, for example audioPort with videoPort.
     */
    private SinkInfo(Parcel in) {
        mIpAddress = in.readString();
        mAudioPort = in.readInt();
        mVideoPort = in.readInt();
        mAudioType = in.readInt();
        mVideoType = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mIpAddress);
        out.writeInt(mAudioPort);
        out.writeInt(mVideoPort);
        out.writeInt(mAudioType);
        out.writeInt(mVideoType);
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public int getAudioPort() {
        return mAudioPort;
    }

    public int getVideoPort() {
        return mVideoPort;
    }

    public int getAudioType() {
        return mAudioType;
    }

    public int getVideoType() {
        return mVideoType;
    }

    @Override
    public String toString() {
        return String.format("SinkInfo{ipAddress=%s, audioPort=%d, videoPort=%d, " +
                "audioType=%d, videoType=%d}", mIpAddress, mAudioPort, mVideoPort,
                mAudioType, mVideoType);
    }

}
