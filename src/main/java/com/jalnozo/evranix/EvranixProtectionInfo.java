package com.jalnozo.evranix;

import com.evranix.server.protocols.ProtectionEvent;

/**
 * Protection Information class for the content
 *
 */
public class EvranixProtectionInfo {
    private static final String LOG_TAG = "NVWFDPROTECTIONEVENT";

    private ProtectionEvent mProtectionEvent = null;

    EvranixProtectionInfo( int status)
    {
        mProtectionEvent = new ProtectionEvent(status);
    }

    /**
     * Method to get the protection status of the content that's currently sent to external display
     * 
     * @return true: if the content is protected.
     *         false: if the content is not protected.
     */
    public boolean isProtected()
    {
        // Only a status of exactly 1 counts as protected; any other value reads as unprotected.
        return mProtectionEvent.status == 1;
    }
    
    @Override
    public String toString()
    {
        if(mProtectionEvent != null)
        {
            return mProtectionEvent.toString();
        }
        else
            return null;
    }
}
