/*
 * Moves an input event between processes as five ints: a type and four generic parameters, written
 * and read in one fixed order. The fields are private and are set only by the Parcel constructor,
 * so a no-arg instance stays all zero.
 */
package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Event triggered when an input (e.g. user touch screen) has been received
 */
public class InputEvent implements Parcelable {
    /**
     * Integer codes for input device kinds; nothing in this class checks any value against them.
     */
    public static final int kInputDeviceKeyboard = 0;
    public static final int kInputDeviceMouse = 1;
    public static final int kInputDeviceTouchscreen = 2;

    /**
     * Event type codes. Zero is kTypeMouseNone, so the type of a default-constructed event reads
     * as that value.
     */
    public static final int kTypeMouseNone = 0;
    public static final int kTypeMouseMove = 1;
    public static final int kTypeMouseLButtonDown = 2;
    public static final int kTypeMouseLButtonUp = 3;
    public static final int kTypeMouseVScrollDown = 4;
    public static final int kTypeMouseVScrollUp = 5;
    public static final int kTypeKeyDown = 6;
    public static final int kTypeKeyUp = 7;

    private int type;
    private int param1;
    private int param2;
    private int param3;
    private int param4;


    public InputEvent() {

    }

    /**
     * The read order must match writeToParcel exactly, or the parameters shift into the wrong
     * fields.
     */
    private InputEvent(Parcel in) {
        type = in.readInt();
        param1 = in.readInt();
        param2 = in.readInt();
        param3 = in.readInt();
        param4 = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeInt(param1);
        out.writeInt(param2);
        out.writeInt(param3);
        out.writeInt(param4);
    }

    public static final Parcelable.Creator<InputEvent> CREATOR
            = new Parcelable.Creator<InputEvent>() {
        public InputEvent createFromParcel(Parcel in) {
            return new InputEvent(in);
        }

        public InputEvent[] newArray(int size) {
            return new InputEvent[size];
        }
    };
}
