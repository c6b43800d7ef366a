package com.evranix.server.protocols;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio format parameters of a connection.
 */
public class AudioFormat implements Parcelable {
    /** LPCM audio codec */
    public static final int CODEC_LPCM = 0;
    /** AAC audio codec */
    public static final int CODEC_AAC = 1;
    
    /** Sampling rate (n samples/second) */
    public int samplingRate;
    /** One of the CODEC_ values */
    public int codec;
    /** Audio bitrate */
    public int bitRate;
    /** Number of channels */
    public int channels;

    /**
     * Public default constructor
     */
    public AudioFormat() {
        
    }
    
    /**
     * Public constructor to initialize all values
     */
    public AudioFormat(int samplingRate, int codec, int bitRate, int channels) {
        this.samplingRate = samplingRate;
        this.codec = codec;
        this.bitRate = bitRate;
        this.channels = channels;
    }
    
    /**
     * Interface for allocating instances of this class from Parcel objects
     */
    public static final Parcelable.Creator<AudioFormat> CREATOR =
            new Parcelable.Creator<AudioFormat>()
    {
        /**
         * Allocates a new instance. 
         * 
         * @param in The Parcel to read the data from. It must have been initialized previously
         *           using {@link #writeToParcel}
         * @return The newly allocated instace.
         */
        @Override
        public AudioFormat createFromParcel(Parcel in) {
            return new AudioFormat(in);
        }

        /**
         * Allocates an array of the given size of instances of this class. 
         * 
         * @param size size of the array to allocate
         * @return The allocated array.
         */
        @Override
        public AudioFormat[] newArray(int size) {
            return new AudioFormat[size];
        }
    };
    
    /**
     * Reads four ints in exactly the order writeToParcel writes them: samplingRate, codec,
     * bitRate, channels. Any new field must be added to both methods at the same position.
     */
    private AudioFormat(Parcel in) {
        samplingRate = in.readInt();
        codec = in.readInt();
        bitRate = in.readInt();
        channels = in.readInt();
    }
    
    @Override
    public int describeContents() {
        // Nothing but ints is written, so there are no content flags to report.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(samplingRate);
        out.writeInt(codec);
        out.writeInt(bitRate);
        out.writeInt(channels);
    }
    
    @Override
    public String toString() {
        // For example, 48000 Hz AAC stereo at 128000 prints "AudioFormat{samplingRate=48000,
        // codec=1, bitRate=128000, channels=2}".
        return String.format("AudioFormat{samplingRate=%d, codec=%d, bitRate=%d, channels=%d}", 
                samplingRate, codec, bitRate, channels);
    }
}
