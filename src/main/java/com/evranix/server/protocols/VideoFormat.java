/*
 * Describes the settings of an encoded video stream (size, frame-rate fraction, bit rates, slicing
 * fields, codec and stereoscopic layout) and carries them over Binder. writeToParcel emits ten
 * ints, then the codec parameters, then transmissionRate. The private Parcel constructor reads the
 * same sequence and picks the codec-parameters class from the codec value. CodecParameters is the
 * abstract hook for per-codec data, and CodecH264 is the one subclass shown, adding profile and
 * level.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Video settings from a protocol.
 */
public class VideoFormat implements Parcelable {

    /**
     * The only codec code defined here; the Parcel constructor builds CodecH264 parameters for it.
     */
    public static final int CODEC_H_264 = 0;

    public static final int STEREOSCOPIC_NONE = 0;
    public static final int STEREOSCOPIC_TOP_BOTTOM = 1;
    public static final int STEREOSCOPIC_LEFT_RIGHT = 2;
    public static final int STEREOSCOPIC_PACKED_FRAME = 3;
    public static final int STEREOSCOPIC_SEQUENTIAL = 4;

    public int width;
    public int height;
    public int frameRateNum;
    public int frameRateDen;
    public int bitRate;
    /**
     * These three fields have no constructor argument and the full constructor sets them to zero,
     * so they change only by direct assignment or when read from a parcel.
     */
    public int frame_rate_control_support;
    public int min_slice_size;   /* minimum size for slicing */
    public int slice_enc_params; /* slice encoding parameters */
    public int codec;
    public int stereoscopic;
    public CodecParameters codecParameters;
    public int transmissionRate;

    public VideoFormat() {
    }

    public VideoFormat(int width, int height, int frameRateNum, int frameRateDen, int bitRate,
                       int codec, int stereoscopic, CodecParameters codecParameters, int transmissionRate) {
        this.width = width;
        this.height = height;
        this.frameRateNum = frameRateNum;
        this.frameRateDen = frameRateDen;
        this.bitRate = bitRate;
        this.frame_rate_control_support = 0;
        this.min_slice_size = 0;
        this.slice_enc_params = 0;
        this.codec = codec;
        this.stereoscopic = stereoscopic;
        this.codecParameters = codecParameters;
        this.transmissionRate = transmissionRate;
    }

    /**
     * Subclasses write their own fields into the parent's parcel. No CREATOR is needed, because
     * the Parcel constructor of VideoFormat constructs the subclass directly.
     */
    public static abstract class CodecParameters implements Parcelable {
        @Override
        abstract public void writeToParcel(android.os.Parcel out, int flags);
    }

    public static final Parcelable.Creator<VideoFormat> CREATOR
            = new Parcelable.Creator<VideoFormat>() {
        public VideoFormat createFromParcel(Parcel in) {
            return new VideoFormat(in);
        }

        public VideoFormat[] newArray(int size) {
            return new VideoFormat[size];
        }
    };

    private VideoFormat(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        frameRateNum = in.readInt();
        frameRateDen = in.readInt();
        bitRate = in.readInt();
        frame_rate_control_support = in.readInt();
        min_slice_size = in.readInt();
        slice_enc_params = in.readInt();
        codec = in.readInt();
        stereoscopic = in.readInt();
        // For CODEC_H_264 the next two ints are read as profile and level. Any other codec value
        // leaves codecParameters null and reads no codec fields before transmissionRate.
        switch (codec) {
            case CODEC_H_264:
                codecParameters = new VideoFormat.CodecH264(in);
        }
        transmissionRate = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel out, int flags) {
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(frameRateNum);
        out.writeInt(frameRateDen);
        out.writeInt(bitRate);
        out.writeInt(frame_rate_control_support);
        out.writeInt(min_slice_size);
        out.writeInt(slice_enc_params);
        out.writeInt(codec);
        out.writeInt(stereoscopic);
        // A null codecParameters is replaced by a default CodecH264 (PROFILE_CBP, LEVEL_3_1) so
        // that this slot still holds two ints; the object keeps that default after the call.
        if (codecParameters == null) {
            codecParameters = new CodecH264();
        }
        codecParameters.writeToParcel(out, flags);
        out.writeInt(transmissionRate);
    }

    @Override
    public String toString() {
        // Hex fields are zero-padded, so a frame_rate_control_support of 5 prints as 0x05 and a
        // slice_enc_params of 255 prints as 0x00FF. codecParameters does not appear in the output.
        return String.format(
                "VideoFormat{width=%d, height=%d, frameRateNum=%d, frameRateDen=%d, " +
                        "frame_rate_control_support=0x%02x, min_slice_size %d, " +
                        "slice_enc_params 0x%04X, bitrate=%d, transmissionRate=%d, "
                        + "codec=%d, stereo=%d",
                width, height, frameRateNum, frameRateDen, frame_rate_control_support,
                min_slice_size, slice_enc_params, bitRate, transmissionRate, codec, stereoscopic);
    }

    public static class CodecH264 extends VideoFormat.CodecParameters {
        public static final int PROFILE_CBP = 0;
        public static final int PROFILE_CHP = 1;
        public static final int LEVEL_3_1 = 0;
        public static final int LEVEL_3_2 = 1;
        public static final int LEVEL_4_0 = 2;
        public static final int LEVEL_4_1 = 3;
        public static final int LEVEL_4_2 = 4;

        public int profile;
        public int level;

        /**
         * The defaults are the first constant of each set, both zero: the CBP profile at level
         * 3.1.
         */
        public CodecH264() {
            profile = PROFILE_CBP;
            level = LEVEL_3_1;
        }
        public CodecH264(int profile, int level) {
            this.profile = profile;
            this.level = level;
        }
        /**
         * Called by the Parcel constructor of VideoFormat; reads profile and then level, matching
         * the order in writeToParcel.
         */
        public CodecH264(Parcel in) {
            profile = in.readInt();
            level = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(android.os.Parcel out, int flags) {
            out.writeInt(profile);
            out.writeInt(level);
        }
    }
}
