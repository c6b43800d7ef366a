package com.jalnozo.evranix;

import com.evranix.server.protocols.DisplayStatus;

/**
 * Display Status Information class
 */
public class EvranixDisplayStatusInfo {
    private static final String LOG_TAG = "NVWFDDISPLAYSTATUS";

    private DisplayStatus mDisplayStatus = null;

    EvranixDisplayStatusInfo(int status)
    {
        mDisplayStatus = new DisplayStatus(status);
    }

    /**
     * Get the display status 
     * @return true, if display is ON.
     *         false, if display is OFF.
     */
    public boolean isDisplayOn()
    {
        // Zero means the display is on; any other value counts as off.
        return mDisplayStatus.status == 0;
    }

    @Override
    public String toString()
    {
        if(mDisplayStatus != null)
        {
            return mDisplayStatus.toString();
        }
        else
            return null;
    }
}
