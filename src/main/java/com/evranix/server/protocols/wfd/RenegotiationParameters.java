/*
 * Bundles a preferred video format and a preferred audio format and passes them between processes
 * by writing each format's own parcel data back to back.
 */
package com.evranix.server.protocols.wfd;

import android.os.Parcel;
import android.os.Parcelable;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.VideoFormat;

/**
 * Parameters used for renegotiating connection parameters
 * @hide
 */
public class RenegotiationParameters implements Parcelable {
    private VideoFormat mPreferredVideoFormat;
    private AudioFormat mPreferredAudioFormat;

    public RenegotiationParameters(VideoFormat preferredVideoFormat,
                                   AudioFormat preferredAudioFormat) {
        mPreferredVideoFormat = preferredVideoFormat;
        mPreferredAudioFormat = preferredAudioFormat;
    }

    /**
     * Reads the video format and then the audio format through each type's CREATOR, matching the
     * order in writeToParcel; no class name or null marker is stored, so both formats must be
     * present.
     */
    private RenegotiationParameters(Parcel in) {
        mPreferredVideoFormat = VideoFormat.CREATOR.createFromParcel(in);
        mPreferredAudioFormat = AudioFormat.CREATOR.createFromParcel(in);
    }

    public static final Creator<RenegotiationParameters> CREATOR = new Creator<RenegotiationParameters>() {
        @Override
        public RenegotiationParameters createFromParcel(Parcel in) {
            return new RenegotiationParameters(in);
        }

        @Override
        public RenegotiationParameters[] newArray(int size) {
            return new RenegotiationParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Calls writeToParcel on each format directly, so both formats must be non-null at this
        // point.
        mPreferredVideoFormat.writeToParcel(out, flags);
        mPreferredAudioFormat.writeToParcel(out, flags);
    }

}
