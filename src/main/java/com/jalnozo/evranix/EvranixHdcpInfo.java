/*
 * Wraps an HDCP status code in an HdcpEvent and hands it back unchanged. EvranixConnection builds
 * it from a polled getHdcpStatus result or from an onHdcpEvent callback, and the constants name
 * the expected codes.
 */
package com.jalnozo.evranix;

import com.evranix.server.protocols.HdcpEvent;

/**
 * Hdcp Information class
 */
public class EvranixHdcpInfo {
    private static final String LOG_TAG = "NVWFDHDCPEVENT";

    private HdcpEvent mHdcpEvent = null;

    public static final int HDCP_AUTH_NOT_SUPPORTED = -1;
    public static final int HDCP_AUTH_SUCCESSFUL = 0;
    public static final int HDCP_AUTH_FAILURE = 1;
    public static final int HDCP_AUTH_COMPROMISED = 2;
    public static final int HDCP_AUTH_IN_PROGRESS = 3;

    /**
     * The status is stored as given, with no range check, so a code outside the HDCP_AUTH_
     * constants comes back unchanged from HdcpAuthenticationStatus.
     */
    EvranixHdcpInfo( int status)
    {
        mHdcpEvent = new HdcpEvent(status);
    }

    /**
     * Gets the HDCP authentication status
     * @return HdcpAuthenticationStatus - one among:
     *                                                   HDCP_AUTH_SUCCESSFUL 
     *                                                   HDCP_AUTH_IN_PROGRESS
     *                                                   HDCP_AUTH_COMPROMISED 
     *                                                   HDCP_AUTH_FAILURE 
     *                                                   HDCP_AUTH_NOT_SUPPORTED
     */
    public int HdcpAuthenticationStatus()
    {
        // When no event is held, this returns HDCP_AUTH_NOT_SUPPORTED (-1) instead of throwing.
        if(mHdcpEvent != null)
        {
            return mHdcpEvent.status;	
        }
        else
            return HDCP_AUTH_NOT_SUPPORTED;
    }


    @Override
    public String toString()
    {
        // Returns null rather than a text when no event is held.
        if(mHdcpEvent != null)
        {
            return mHdcpEvent.toString();
        }
        else
            return null;
    }

}
