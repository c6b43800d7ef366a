package com.jalnozo.evranix;

import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.SinkInfo;

import java.util.List;

/**
 * Sink class.
 */
public class EvranixSinkInfo{

    private static final String LOG_TAG = "NVWFDSINK"; /**<  Log Tag */

    private SinkInfo mSink; /**< SinkInfo instance */

    /**
     *
     * @param macAddress
     * @param ssid
     * @param available
     * @param edid
     * @param modes
     * @param busy
     */
    public EvranixSinkInfo(String macAddress, String ssid, boolean available, String edid, List<Integer> modes, boolean busy) {
            // Wraps a newly built SinkInfo. The package-private constructor below instead keeps an
            // existing one by reference.
            mSink = new SinkInfo(macAddress, ssid, available, edid, modes, busy);
    }

    EvranixSinkInfo(SinkInfo sink)
    {
        mSink = sink;
    }
    
    /**
     * Method to get the MacAddress of the remote device.
     * @return  macAddress
     */
    public String getMacAddress() {
         return mSink.getMacAddress();
    }
  /**
     * Gets the supported Authentication modes for connecting to the device.
     *        AUTHENTICATION_METHOD_PIN = 1;
     *        AUTHENTICATION_METHOD_PBC = 0; 
     */
    public List<Integer> getSupportedAuthenticationMethods(){
        return mSink.getSupportedAuthenticationMethods();
    }

    /** 
     * Method to get the PBC (Push Button Configuration) status of the remote device.  
     * @return : true, if PBC is support.
     *           false, if no PBC is not supported
     */
    public boolean isPbcModeSupported() {
    	List<Integer> authMethods = mSink.getSupportedAuthenticationMethods();
		// A null list from the sink would throw NullPointerException.
		return authMethods.contains(AuthenticationParameters.AUTHENTICATION_METHOD_PBC);
	}

    /**
     * Method to get the Pin status of the remote device.
     * @return : true, if Pin  is support.
     *           false, if no Pin is not supported
     */
    public boolean isPinModeSupported() {
    		List<Integer> authMethods = mSink.getSupportedAuthenticationMethods();
            // As with PBC, a null method list throws NullPointerException.
            return authMethods.contains(AuthenticationParameters.AUTHENTICATION_METHOD_PIN);
    }

    /**
     * Method to get the SSID of the remote device.
     * @return ssid
     */
	public String getSsid() {
		 return mSink.getSsid();
	}

	 /**
     * Method to get the availability status of the remote device.
     * @return available
     */
	public boolean isAvailable() {
		 return mSink.isAvailable();
	}
	
	 /**
     * Method to get the EDID of the remote device.
     * @return edid
     */
	public String getEdid() {
		 return mSink.getEdid();
	}
	
	/**
	 * Passes the sink's busy flag through unchanged.
	 */
	public boolean isBusy() {
		 return mSink.isBusy();
	}
}
