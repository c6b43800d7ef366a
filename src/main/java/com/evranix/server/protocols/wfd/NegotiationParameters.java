/*
 * Holds the video, audio and QoS policy choices, plus a capability bitmask, as plain ints and
 * sends them between processes as four ints in a fixed order. The constants below give the meaning
 * of each policy int, but nothing here checks that a field actually holds one of them.
 */
package com.evranix.server.protocols.wfd;

import android.os.Parcel;
import android.os.Parcelable;

public class NegotiationParameters implements Parcelable {

    // Video negotiation policies
    public static final int VIDEO_NEGOTIATE_VIDEO_RESOLUTION_OR_HIGHER_FPS_OR_HIGHER = 0;
    public static final int VIDEO_NEGOTIATE_VIDEO_RESOLUTION_OR_HIGHER_FPS_OR_LOWER = 1;
    public static final int VIDEO_NEGOTIATE_VIDEO_RESOLUTION_OR_LOWER_FPS_OR_HIGHER = 2;
    public static final int VIDEO_NEGOTIATE_VIDEO_RESOLUTION_OR_LOWER_FPS_OR_LOWER = 3;
    public static final int VIDEO_NEGOTIATE_FPS_OR_HIGHER_RESOLUTION_OR_HIGHER = 4;
    public static final int VIDEO_NEGOTIATE_FPS_OR_LOWER_RESOLUTION_OR_HIGHER = 5;
    public static final int VIDEO_NEGOTIATE_FPS_OR_HIGHER_RESOLUTION_OR_LOWER = 6;
    public static final int VIDEO_NEGOTIATE_FPS_OR_LOWER_RESOLUTION_OR_LOWER = 7;

    // Audio negotiation policies
    public static final int AUDIO_NEGOTIATE_NONE = 0;
    public static final int AUDIO_NEGOTIATE_SAMPLE_CHANNEL_BITRATE = 1;
    public static final int AUDIO_NEGOTIATE_SAMPLE_BITRATE_CHANNEL = 2;
    public static final int AUDIO_NEGOTIATE_BITRATE_CHANNEL_SAMPLE = 3;
    public static final int AUDIO_NEGOTIATE_BITRATE_SAMPLE_CHANNEL = 4;
    public static final int AUDIO_NEGOTIATE_CHANNEL_SAMPLE_BITRATE = 5;
    public static final int AUDIO_NEGOTIATE_CHANNEL_BITRATE_SAMPLE = 6;

    // QoS policies
    public static final int QOS_POLICY_NONE = 0;
    public static final int QOS_POLICY_DISCONNECT = 1;
    public static final int QOS_POLICY_ADAPT_BITRATE = 2;

    /**
     * The fields are public and mutable, so callers set them directly after using the no-argument
     * constructor.
     */
    public int videoNegotiationPolicy;
    public int audioNegotiationPolicy;
    public int qosPolicy;
    /**
     * These bit flags are copied through unchanged; this class interprets none of the bits.
     */
    public int capabilityFlags;

    /**
     * Leaves every field at 0, which matches
     * VIDEO_NEGOTIATE_VIDEO_RESOLUTION_OR_HIGHER_FPS_OR_HIGHER, AUDIO_NEGOTIATE_NONE,
     * QOS_POLICY_NONE and no capability flags.
     */
    public NegotiationParameters() {
    }

    /**
     * Reads in the same order that writeToParcel writes; changing the order on only one side would
     * shift every value into the wrong field.
     */
    protected NegotiationParameters(Parcel in) {
        videoNegotiationPolicy = in.readInt();
        audioNegotiationPolicy = in.readInt();
        qosPolicy = in.readInt();
        capabilityFlags = in.readInt();
    }

    public static final Creator<NegotiationParameters> CREATOR = new Creator<NegotiationParameters>() {
        @Override
        public NegotiationParameters createFromParcel(Parcel in) {
            return new NegotiationParameters(in);
        }

        @Override
        public NegotiationParameters[] newArray(int size) {
            return new NegotiationParameters[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(videoNegotiationPolicy);
        out.writeInt(audioNegotiationPolicy);
        out.writeInt(qosPolicy);
        out.writeInt(capabilityFlags);
    }

    @Override
    public String toString() {
        // For a default instance this yields NegotiationParameters{videoNegotiationPolicy=0,
        // audioNegotiationPolicy=0, qosPolicy=0, capabilityFlags=0}, showing raw numbers rather
        // than constant names.
        return String.format("NegotiationParameters{videoNegotiationPolicy=%d, audioNegotiationPolicy=%d, qosPolicy=%d, capabilityFlags=%d}",
                videoNegotiationPolicy,
                audioNegotiationPolicy,
                qosPolicy,
                capabilityFlags);
    }
}
