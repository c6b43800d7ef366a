package com.jalnozo.evranix;

import com.evranix.server.protocols.SourceVideoFormat;

/**
 * SourceVideo information class.
 */
public class EvranixSourceVideoInfo {
    private static final String LOG_TAG = "NVWFDSOURCEVIDEOFORMAT";

    private SourceVideoFormat  mSourceVideoFormat = null;

    /**
     * Stored by reference; a null format makes every getter throw while toString returns null.
     */
    EvranixSourceVideoInfo(SourceVideoFormat format)
    {
        mSourceVideoFormat = format;
    }

    /**
     * Gets the width of the source video
     *
     * @return  width 
     */
    public int getWidth()
    {
        return mSourceVideoFormat.width;
    }

    /**
     * Gets the height of the source video
     *
     * @return  height 
     */
    public int getHeight()
    {
        return mSourceVideoFormat.height;
    }

    /**
     * Gets the video type of the source
     * @return true:  if the video type is RGB
     *         false: otherwise
     */
    public boolean isRGB()
    {
        // Zero means RGB; every other value reports false.
        return mSourceVideoFormat.video == 0;
    }

    /** 
     * Gets the Source Video Stereoscopic mode
     * @return one among
     *             EVRANIX_STEREOSCOPIC_NONE = 0;
     *             EVRANIX_STEREOSCOPIC_TOP_BOTTOM = 1;
     *             EVRANIX_STEREOSCOPIC_LEFT_RIGHT = 2;
     *             EVRANIX_STEREOSCOPIC_PACKED_FRAME = 3; 
     *             EVRANIX_STEREOSCOPIC_SEQUENTIAL = 4;
     *
     */
    public int getStereoFormat()
    {
        // The value is returned unchecked, so it may fall outside the listed 0 to 4 range.
        return mSourceVideoFormat.stereoscopic;
    }

    @Override
    public String toString()
    {
        if(mSourceVideoFormat != null)
        {
            return mSourceVideoFormat.toString();
        }
        else
            return null;
    }
}
