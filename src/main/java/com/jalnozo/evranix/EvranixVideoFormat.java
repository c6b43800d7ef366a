package com.jalnozo.evranix;

import com.evranix.server.protocols.VideoFormat;

/**
 * Evranix Video formats for streaming. Has various APIs to query the Video
 * format parameters.
 */
public class EvranixVideoFormat {

    private static final String LOG_TAG = "NVWFDVIDEOFORMAT"; /**< Log Tag */ 

    /* ************** Video Codec Information ****************** */
    public static final int EVRANIX_CODEC_H_264 = 0; /**< H264 Codec support */

    /**< Stereoscopic values */
    public static final int EVRANIX_STEREOSCOPIC_NONE = 0; 
    public static final int EVRANIX_STEREOSCOPIC_TOP_BOTTOM = 1;
    public static final int EVRANIX_STEREOSCOPIC_LEFT_RIGHT = 2;
    public static final int EVRANIX_STEREOSCOPIC_PACKED_FRAME = 3; 
    public static final int EVRANIX_STEREOSCOPIC_SEQUENTIAL = 4;


    private VideoFormat mVideoFormat = null; /**< Video format */

    /**
     * Wraps the protocol object by reference; renegotiate() hands that same object back through
     * getVideoFormat.
     */
    EvranixVideoFormat(VideoFormat videoFormat) {  
        mVideoFormat = videoFormat;    
    }

    //package API
    VideoFormat getVideoFormat()
    {
        return mVideoFormat;
    }

    /**
     * Constructor for video format
     */
    public EvranixVideoFormat(int width, int height, int frameRateNum,
            int frameRateDen, int bitRate, int transmissionRate, int codec, int stereoscopic) {
        // The H.264 sub-parameters are always set to CBP, level 3.1 here, whatever the codec
        // argument is.
        VideoFormat.CodecH264 wfdcodec = new VideoFormat.CodecH264(VideoFormat.CodecH264.PROFILE_CBP,
                VideoFormat.CodecH264.LEVEL_3_1);
        // The transmission rate moves to the end in the protocol constructor's argument order, so
        // the parameter order differs from this constructor.
        mVideoFormat = new VideoFormat(width, height, frameRateNum, frameRateDen, bitRate, codec, stereoscopic, wfdcodec, transmissionRate);
    }

    /**
     * API to get video width
     * 
     * @return Video width, in pixels
     */
    public int getWidth() {
        return mVideoFormat.width;
    }

    /**
     * API to get video height
     * @return  Video height, in pixels
     */
    public int getHeight() {
        return mVideoFormat.height;
    }

    /**
     * Get the framerate numerator 
     * @return Video framerate numerator
     */
    public int getFrameRateNum() {
        return mVideoFormat.frameRateNum;
    }

    /**
     * Get the framerate denominator 
     * @return   framerate denominator
     */
    public int getFrameRateDen() {
        return mVideoFormat.frameRateDen;
    }

    /**
     * Get the Video bitrate
     * @return  Video bitrate
     */
    public int getBitRate() {
        return mVideoFormat.bitRate;
    }

    /**
     * Get the Source transmission rate
     * @return  Source transmission rate
     */
    public int getTransmissionRate() {
        return mVideoFormat.transmissionRate;
    }

    /**
     * Get Video Codec
     * @return  one among
     *           EVRANIX_CODEC_H_264
     */
    public int getCodec() {
        return mVideoFormat.codec;
    }

    /**
     * Get Stereoscopic format
     * @return  one among
     *           EVRANIX_STEREOSCOPIC_NONE = 0;
     *           EVRANIX_STEREOSCOPIC_TOP_BOTTOM = 1;
     *           EVRANIX_STEREOSCOPIC_LEFT_RIGHT = 2;
     *           EVRANIX_STEREOSCOPIC_PACKED_FRAME = 3; 
     *           EVRANIX_STEREOSCOPIC_SEQUENTIAL = 4;
     *
     */
    public int getStereoFormat() {
        return mVideoFormat.stereoscopic;
    }

    @Override
    public String toString()
    {
        if(mVideoFormat != null)
        {
            return mVideoFormat.toString();
        }
        else
            return null;
    }

}
