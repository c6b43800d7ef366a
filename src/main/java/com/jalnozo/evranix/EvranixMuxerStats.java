package com.jalnozo.evranix;

import com.evranix.server.protocols.MuxerStats;

/**
 * MuxerStats information class
 */
public class EvranixMuxerStats {
    private static final String LOG_TAG = "NVWFDMUXERSTATS";

    private MuxerStats mMuxerStats = null;

    /**
     * The stats object is stored by reference; a null argument makes the getters throw
     * NullPointerException while toString returns null.
     */
    EvranixMuxerStats( MuxerStats muxerStats)
    {
        mMuxerStats  = muxerStats;
    }

    /**
     * Gets the Video bitrate
     *
     * @return videoBitRate  
     */	
    public int getVideoBitRate()
    {
        return mMuxerStats.videoBitRate;
    }

    /**
     * Gets the Audio bitrate
     *
     * @return audioBitRate	
     */	
    public int getAudioBitRate()
    {
        return mMuxerStats.audioBitRate;
    }

    /**
     * Get the total bitrate
     *
     * @return totalStreamRate	
     */	
    public int getTotalStreamRate()
    {
        return mMuxerStats.totalStreamRate;
    }

    @Override
    public String toString()
    {
        if(mMuxerStats != null)
        {
            return mMuxerStats.toString();
        }
        else
            return null;
    }

}
