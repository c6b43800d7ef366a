/*
 * Packs a drop count and a time value into a Parcelable. writeToParcel emits drops and then time
 * as two ints, and the private Parcel constructor reads them back in that same order.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

public class FrameDropInfo implements Parcelable
{
    public int drops;
    public int time;

    /**
     * The no-arg constructor leaves both fields at zero.
     */
    public FrameDropInfo()
    {
    }

    public FrameDropInfo(int drops, int time)
    {
        this.drops = drops;
        this.time = time;
    }

    public static final Parcelable.Creator<FrameDropInfo> CREATOR
            = new Parcelable.Creator<FrameDropInfo>() {
        public FrameDropInfo createFromParcel(Parcel in) {
            return new FrameDropInfo(in);
        }

        public FrameDropInfo[] newArray(int size) {
            return new FrameDropInfo[size];
        }
    };

    /**
     * Reads must mirror the order in writeToParcel; swapping these two lines would silently
     * exchange drops and time.
     */
    private FrameDropInfo(Parcel in) {
        drops = in.readInt();
        time = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(drops);
        out.writeInt(time);
    }

    @Override
    public String toString() {
        return String.format("FrameDropInfod{drops=%d, time=%d}", drops, time);
    }
}
