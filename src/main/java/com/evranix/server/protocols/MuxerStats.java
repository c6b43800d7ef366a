/*
 * Holds stream statistics as three public ints for video, audio and total rate, which cross Binder
 * in a fixed order. writeToParcel emits videoBitRate, audioBitRate and totalStreamRate, and the
 * private Parcel constructor reads them back in the same sequence.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stream statistics.
 */
public class MuxerStats implements Parcelable {
    public int videoBitRate;
    public int audioBitRate;
    public int totalStreamRate;

    public MuxerStats() {
    }

    /**
     * Stores the three values as given; totalStreamRate is taken as passed and is not derived from
     * the other two.
     */
    public MuxerStats(int videoBitRate, int audioBitRate, int totalStreamRate) {
        this.videoBitRate = videoBitRate;
        this.audioBitRate = audioBitRate;
        this.totalStreamRate = totalStreamRate;
    }

    public static final Parcelable.Creator<MuxerStats> CREATOR
            = new Parcelable.Creator<MuxerStats>() {
        public MuxerStats createFromParcel(Parcel in) {
            return new MuxerStats(in);
        }

        public MuxerStats[] newArray(int size) {
            return new MuxerStats[size];
        }
    };

    /**
     * A new field must be appended at the same position both here and in writeToParcel, or every
     * value after it is read into the wrong field.
     */
    private MuxerStats(Parcel in) {
        videoBitRate = in.readInt();
        audioBitRate = in.readInt();
        totalStreamRate = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(videoBitRate);
        out.writeInt(audioBitRate);
        out.writeInt(totalStreamRate);
    }

    @Override
    public String toString() {
        return String.format("MuxerStats{videoBitRate=%d, audioBitRate=%d, totalStreamRate=%d}",
                videoBitRate, audioBitRate, totalStreamRate);
    }

}
