/*
 * Wraps a streaming status code from EvranixConnection's onStreamStatusChanged events in a
 * StreamEvent and returns it through StreamStatus. The constants name the expected codes.
 */
package com.jalnozo.evranix;

import com.evranix.server.protocols.StreamEvent;

/**
 * StreamInfo Class
 */
public class EvranixStreamStatusInfo {
    private static final String LOG_TAG = "NVWFDSTREAMEVENT";

    private StreamEvent mStreamEvent = null;

    public static final int Streaming_NotStarted = 0;
    public static final int Streaming_Paused = 1;
    public static final int Streaming_On = 2;

    EvranixStreamStatusInfo( int status)
    {
        // Any int is kept unchecked, and StreamStatus returns it as given.
        mStreamEvent = new StreamEvent(status);
    }

    /**
     * Gets the StremStatus
     * @return : one among 
     *           Streaming_NotStarted = 0; 
     *           Streaming_Paused = 1; 
     *           Streaming_On = 2;
     */
    public int StreamStatus()
    {
        // Without an event, this reports Streaming_NotStarted (0).
        if(mStreamEvent != null)
        {
            return mStreamEvent.status;	
        }
        else
            return Streaming_NotStarted;
    }


    @Override
    public String toString()
    {
        // Returns null rather than a text when no event is held.
        if(mStreamEvent != null)
        {
            return mStreamEvent.toString();
        }
        else
            return null;
    }
}
