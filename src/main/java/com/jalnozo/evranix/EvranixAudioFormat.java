package com.jalnozo.evranix;

import com.evranix.server.protocols.AudioFormat;

public class EvranixAudioFormat {
    private static final String LOG_TAG = "NVWFDAUDIOFORMAT";

    /**
     * Codec ids passed as the codec argument. Evranix's own default audio uses 1, which is AAC.
     */
    public static final int EVRANIX_CODEC_LPCM = 0;   /**<  Uncompressed pulse code modulation audio data. */
    public static final int EVRANIX_CODEC_AAC  = 1;   /**<  Advanced audio coding. */

    private AudioFormat mAudioFormat = null;

    /**
     * This package-private constructor wraps an existing protocol format and may be given null. In
     * that case toString returns null, but the getters throw.
     */
    EvranixAudioFormat(AudioFormat format) {
        mAudioFormat = format;
    }

    AudioFormat getAudioFormat() {
        return mAudioFormat;
    }

   /**
    * Constructor for audio format.
    * @param samplingRate
    * @param codec
    * @param bitRate
    * @param channels
    */
    public EvranixAudioFormat(int samplingRate, int codec,
            int bitRate, int channels) {

        mAudioFormat = new AudioFormat(samplingRate,
                                       codec,
                                       bitRate,
                                       channels);
    }

    public int getSamplingRate() {
        return mAudioFormat.samplingRate;
    }

    public int getCodec() {
        return mAudioFormat.codec;
    }

    public int getBitRate() {
        return mAudioFormat.bitRate;
    }

    public int getChannels() {
        return mAudioFormat.channels;
    }

   /**
    * @return String representation of Audio Format.
    */
    public String toString() {
        if (mAudioFormat != null) {
            return mAudioFormat.toString();
        } else {
            return null;
        }
    }
}
