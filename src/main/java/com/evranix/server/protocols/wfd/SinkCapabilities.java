/*
 * Describes what one sink can handle: its SinkInfo, the video and audio formats it supports, and a
 * flag bitmask, and carries all of that between processes. The sink info is written inline using
 * its own parcel layout, followed by the two format lists and then the flags, and the Parcel
 * constructor reads them back in that same order.
 */
package com.evranix.server.protocols.wfd;

import android.os.Parcel;
import android.os.Parcelable;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.VideoFormat;

import java.util.List;

/**
 * Data structure containing supported connection preferences of {@link SinkInfo}.
 * @hide
 */
public class SinkCapabilities implements Parcelable {

    private SinkInfo mSinkInfo;
    private List<VideoFormat> mSupportedVideoFormats;
    private List<AudioFormat> mSupportedAudioFormats;
    private int mCapabilityFlags;

    private SinkCapabilities() {
        // Leaves all data unset; not to be used
    }

    public SinkCapabilities(SinkInfo sinkInfo,
                            List<VideoFormat> supportedVideoFormats,
                            List<AudioFormat> supportedAudioFormats,
                            int capabilityFlags) {
        mSinkInfo = sinkInfo;
        // The lists are kept by reference, so later changes to the caller's lists show through the
        // getters.
        mSupportedVideoFormats = supportedVideoFormats;
        mSupportedAudioFormats = supportedAudioFormats;
        mCapabilityFlags = capabilityFlags;
    }

    public SinkCapabilities(Parcel in) {
        mSinkInfo = SinkInfo.CREATOR.createFromParcel(in);
        // readArrayList needs a class loader that can find the format classes in order to rebuild
        // the elements that writeList stored.
        mSupportedVideoFormats = in.readArrayList(VideoFormat.class.getClassLoader());
        mSupportedAudioFormats = in.readArrayList(AudioFormat.class.getClassLoader());
        mCapabilityFlags = in.readInt();
    }

    public static final Creator<SinkCapabilities> CREATOR = new Creator<SinkCapabilities>() {
        @Override
        public SinkCapabilities createFromParcel(Parcel in) {
            return new SinkCapabilities(in);
        }

        @Override
        public SinkCapabilities[] newArray(int size) {
            return new SinkCapabilities[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // SinkInfo is written without writeParcelable, so no type tag or null marker is included;
        // mSinkInfo must be non-null, and the reader must call SinkInfo.CREATOR directly, as the
        // constructor does.
        mSinkInfo.writeToParcel(out, flags);
        out.writeList(mSupportedVideoFormats);
        out.writeList(mSupportedAudioFormats);
        out.writeInt(mCapabilityFlags);
    }

    public SinkInfo getSinkInfo() {
        return mSinkInfo;
    }

    public List<VideoFormat> getSupportedVideoFormats() {
        return mSupportedVideoFormats;
    }

    public List<AudioFormat> getSupportedAudioFormats() {
        return mSupportedAudioFormats;
    }

    /**
     * This getter is package-private, so only code in this package can read the flags.
     */
    int getCapabilityFlags() {
        return mCapabilityFlags;
    }

    @Override
    public String toString() {

        // Both lists must be non-null here; each element is followed by ", ", and the output has
        // no closing brace.
        StringBuilder builder = new StringBuilder();
        builder.append("SinkCapabilities{\n");
        builder.append(mSinkInfo + "\n");
        builder.append("\nSupported video formats: ");
        for(VideoFormat format : mSupportedVideoFormats) {
            builder.append(format + ", ");
        }
        builder.append("\nSupported audio formats: ");
        for (AudioFormat format : mSupportedAudioFormats) {
            builder.append(format + ", ");
        }
        builder.append("\nCapability flags: ");
        builder.append(mCapabilityFlags);
        return builder.toString();
    }
}
