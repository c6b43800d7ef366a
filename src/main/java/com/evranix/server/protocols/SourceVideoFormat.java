/*
 * Describes the video a source provides as four ints carried over Binder: width, height, a video
 * code and a stereoscopic layout. writeToParcel and the private Parcel constructor use the same
 * order: width, height, video, stereoscopic.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Source video settings from a protocol.
 */
public class SourceVideoFormat implements Parcelable {
    /**
     * Layout codes for the stereoscopic field, 0 to 4. They repeat the names and values of the
     * STEREOSCOPIC constants in VideoFormat.
     */
    public static final int STEREOSCOPIC_NONE = 0;
    public static final int STEREOSCOPIC_TOP_BOTTOM = 1;
    public static final int STEREOSCOPIC_LEFT_RIGHT = 2;
    public static final int STEREOSCOPIC_PACKED_FRAME = 3;
    public static final int STEREOSCOPIC_SEQUENTIAL = 4;

    public int width;
    public int height;
    public int video;
    /**
     * A plain int with no range check, so values outside 0 to 4 pass through parceling unchanged.
     */
    public int stereoscopic;

    public SourceVideoFormat() {
    }

    public SourceVideoFormat(int width, int height, int video, int stereoscopic) {
        this.width = width;
        this.height = height;
        this.video = video;
        this.stereoscopic = stereoscopic;
    }

    public static final Parcelable.Creator<SourceVideoFormat> CREATOR
            = new Parcelable.Creator<SourceVideoFormat>() {
        public SourceVideoFormat createFromParcel(Parcel in) {
            return new SourceVideoFormat(in);
        }

        public SourceVideoFormat[] newArray(int size) {
            return new SourceVideoFormat[size];
        }
    };

    /**
     * Reads exactly four ints; the reader and writer must agree on this count, or any data that
     * follows in the parcel is misaligned.
     */
    private SourceVideoFormat(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        video = in.readInt();
        stereoscopic = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(video);
        out.writeInt(stereoscopic);
    }

    @Override
    public String toString() {
        return String.format("VideoFormat{width=%d, height=%d, video=%d stereo=%d", width, height,
                video, stereoscopic);
    }

}
