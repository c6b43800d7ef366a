package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Information about audio status event.
 */
public class AudioStatus implements Parcelable {
    /** 
     * Status of the audio stream as defined in 
     * {@link IOnConnectionChangedListener#onAudioStatusChanged} 
     */
	public int status;
    
    /**
     * Interface for allocating instances of this class from Parcel objects
     */
    public static final Parcelable.Creator<AudioStatus> CREATOR =
            new Parcelable.Creator<AudioStatus>()
    {
        /**
         * Allocates a new instance. 
         * 
         * @param in The Parcel to read the data from. It must have been initialized previously
         *           using {@link #writeToParcel}
         * @return The newly allocated instace.
         */
        @Override
        public AudioStatus createFromParcel(Parcel in) {
            return new AudioStatus(in);
        }

        /**
         * Allocates an array of the given size of instances of this class. 
         * 
         * @param size size of the array to allocate
         * @return The allocated array.
         */
        @Override
        public AudioStatus[] newArray(int size) {
            return new AudioStatus[size];
        }
    };
    
    /**
     * Public default constructor
     */
    public AudioStatus() {
        
    }
    
    /**
     * Public constructor to initialize all values
     */
	public AudioStatus(int status) {
        // There is no range check; any int is stored and parcelled as given.
        this.status = status;
    }
    
    /**
     * Reads the single int written by writeToParcel; the two must stay in step.
     */
    private AudioStatus(Parcel in) {
        status = in.readInt();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status);
    }
    
    @Override
    public String toString() {
        // For example, AudioStatus(3) prints "AudioStatus{status=3}".
        return String.format("AudioStatus{status=%d}", status);
    }
}
