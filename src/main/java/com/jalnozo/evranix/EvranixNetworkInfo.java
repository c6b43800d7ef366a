/*
 * Holds a peer address and connection status that EvranixConnection takes from a polled or
 * event-reported NetworkInfo. The values are copied into a fresh NetworkInfo, so later
 * reassignment of the source object's fields is not seen here.
 */
package com.jalnozo.evranix;

import com.evranix.server.protocols.NetworkInfo;

/**
 * Network information class.
 */
public class EvranixNetworkInfo {
    private static final String LOG_TAG = "NVWFDNETWORKINFO";

    /**
     * These are the status codes getStatus is documented to return, but the constructor does not
     * check that a status is one of them.
     */
    public static final int EVRANIX_STATUS_CONNECTING = 0;
    public static final int EVRANIX_STATUS_CONNECTED = 1;
    public static final int EVRANIX_STATUS_DISCONNECTED = 2;
    public static final int EVRANIX_STATUS_ABORTED = 3;
    public static final int EVRANIX_STATUS_PAUSED = 4;

    private NetworkInfo mNetworkInfo = null;

    EvranixNetworkInfo(String peerAddress, int status)
    {
        // A new NetworkInfo is made here instead of keeping the caller's object, which keeps the
        // two values apart from the source.
        mNetworkInfo = new NetworkInfo();

        mNetworkInfo.peerAddress = peerAddress; 
        mNetworkInfo.status = status;
    }

    /**
     * Get the peer address.
     * @return peer address
     */
    public String getPeerAddress()
    {
        return mNetworkInfo.peerAddress;
    }

    /**
     * Gets the Status of the connection.
     * @return : one among
     *           EVRANIX_STATUS_CONNECTING    
     *           EVRANIX_STATUS_CONNECTED
     *           EVRANIX_STATUS_DISCONNECTED  
     *           EVRANIX_STATUS_ABORTED
     *           EVRANIX_STATUS_PAUSED
     */
    public int getStatus()
    {
        // Returns the stored int exactly as the constructor received it.
        return mNetworkInfo.status;
    }

    @Override
    public String toString()
    {
        // Returns null rather than a text when no info is held.
        if(mNetworkInfo != null)
        {
            return mNetworkInfo.toString();
        }
        else
            return null;
    }
}
