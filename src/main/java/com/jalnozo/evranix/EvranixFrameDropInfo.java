package com.jalnozo.evranix;

import com.evranix.server.protocols.FrameDropInfo;

/**
 * Frame Drop Information class
 */
public class EvranixFrameDropInfo {
    private static final String LOG_TAG = "NVWFDFRAMEDROPINFO";

    private FrameDropInfo mFrameDropInfo = null;

    /**
     * Both values are copied into a new FrameDropInfo, so the caller's object is not kept.
     */
    EvranixFrameDropInfo( int drops, int time)
    {
        mFrameDropInfo = new FrameDropInfo(drops, time);
    }

    /**
     * Get the number of frames dropped
     * @return : number of frame drops 
     */
    public int getFrameDrops()
    {
        return mFrameDropInfo.drops;
    }

    /**
     * Get the time reported with the frame drops
     * @return : time
     */
    public int getTime()
    {
        // The value is returned as reported, and no unit is stated here.
        return mFrameDropInfo.time;
    }

    @Override
    public String toString()
    {
        if(mFrameDropInfo != null)
        {
            return mFrameDropInfo.toString();
        }
        else
            return null;
    }
}
