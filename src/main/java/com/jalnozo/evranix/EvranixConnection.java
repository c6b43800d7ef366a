package com.jalnozo.evranix;

import android.util.Log;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.AudioStatus;
import com.evranix.server.protocols.Connection;
import com.evranix.server.protocols.DisplayStatus;
import com.evranix.server.protocols.FrameDropInfo;
import com.evranix.server.protocols.HdcpEvent;
import com.evranix.server.protocols.MuxerStats;
import com.evranix.server.protocols.NetworkInfo;
import com.evranix.server.protocols.ProtectionEvent;
import com.evranix.server.protocols.SourceVideoFormat;
import com.evranix.server.protocols.StreamEvent;
import com.evranix.server.protocols.VideoFormat;
import com.evranix.server.protocols.wfd.RenegotiationParameters;
import com.evranix.server.protocols.wfd.Wfd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Evranix Connection Interface class.
 * 
 */
public class EvranixConnection {

    private static final String LOGTAG = "NVWFDCONNECTION"; /**< Log tag */
    private static final boolean DBG = false;    /**< Debug switch */

    private EvranixDisconnectListener mOnDisconnectListener = null; /**< Disconnection callback listener */
    private Wfd mWfdProtocol; /**< Wfd instance associated with this connection */
    private Connection mConnection; /**< Active connection handle  */
    private long mDisconnectionTs;  /**< Time stamp : Disconnection triggered */
    private long mReNegotiationTs;  /**< Time stamp : Renegotiation triggered */
    private EvranixConnectionListener mListener; /**< EvranixConnection listener */

    /**
     * Package-private, so instances come only from code in this package; both arguments are stored
     * as given and every public method dereferences mConnection.
     */
    EvranixConnection(Wfd wfdProtocol, Connection connection) {
        mWfdProtocol = wfdProtocol;
        mConnection = connection;
    }

    /**
     * Register the EvranixConnection Listener for getting connection change events
     * @param listener EvranixConnectionListener
     */
    public void registerConnectionListener(EvranixConnectionListener listener) {
        // The field is set before the branch, so passing null both clears the stored listener and
        // detaches the shared change callback from the connection.
        mListener = listener;
        if(mListener == null)
        {
            mConnection.removeOnConnectionChangedListener(mOnConnectionChangedListener);
        }
        else
        {
            // The same callback object is added on every non-null call, so re-registering a new
            // listener needs no removal first; events reach whichever listener is stored at the
            // time.
            mConnection.addOnConnectionChangedListener(mOnConnectionChangedListener);
        }
    }

    /**
     * Register the disconnection listener for reporting the disconnection status.
     * @param disconnectListener EvranixDisconnectListener
     */
    public void registerDisconnectListener(EvranixDisconnectListener disconnectListener) {
        // The field is replaced on every call, but the callback is added again each time and never
        // removed here.
        mOnDisconnectListener = disconnectListener;
        mConnection.addOnDisconnectListener(mDisconnectListener);
    }

    /**
     * Method to get the current EvranixVideoFormat
     * @return EvranixVideoFormat
     */
    public EvranixVideoFormat getActiveVideoFormat() {
        VideoFormat wfdVideoFmt = null;

        try {
            // IllegalStateException is treated as the service being gone; callers then get null
            // rather than an exception.
            wfdVideoFmt = mConnection.getVideoFormat();
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "getActiveVideoFormat failed, service has crashed");
            return null;
        }

        // The protocol object is wrapped without copying, so the wrapper reflects later changes to
        // it.
        return new EvranixVideoFormat(wfdVideoFmt);
    }

    /**
     * Method to get the current Audio Format
     * @return EvranixAudioFormat
     */
    public EvranixAudioFormat getActiveAudioFormat() {
        AudioFormat wfdAudioFmt;

        try {
            wfdAudioFmt = mConnection.getAudioFormat();
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "getActiveAudioFormat failed, service has crashed");
            return null;
        }

        return new EvranixAudioFormat(wfdAudioFmt);
    }

    /**
     * Method to get the supported video format list from the connected device
     * @return List of EvranixVideoFormat supported by the connected devices.
     */
    public List<EvranixVideoFormat> getSupportedVideoFormats() {
        List<VideoFormat> wfdVideoFormat = null;
        try {
            // A failure here leaves the list null, which falls through to the same null return as
            // an empty capability list.
            wfdVideoFormat = mWfdProtocol.getSinkCapabilities(mConnection).getSupportedVideoFormats();
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "getSupportedVideoFormats failed, service has crashed");
        }

        // Null and empty are both reported as null, never as an empty list, so callers must
        // null-check.
        if(wfdVideoFormat == null || wfdVideoFormat.size() == 0)
        {
            return null;
        }
        else
        {
            List<EvranixVideoFormat> videoFormats = new ArrayList<EvranixVideoFormat>();
            for (VideoFormat wfdVideoFmt : wfdVideoFormat) {
                videoFormats.add(new EvranixVideoFormat(wfdVideoFmt));
            }

            return videoFormats;
        }
    }

    /**
     * Method to get the supported audio formats from the connected device.
     * @return List of EvranixAudioFormat supported by the connected device
     */
    public List<EvranixAudioFormat> getSupportedAudioFormats() {
        List<AudioFormat> wfdAudioFormat = null;
        try {
            // Same handling as the video list: a service failure and an empty capability list both
            // end in a null return.
            wfdAudioFormat = mWfdProtocol.getSinkCapabilities(mConnection).getSupportedAudioFormats();
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "getSupportedAudioFormats failed, service has crashed");
        }
        if(wfdAudioFormat == null || wfdAudioFormat.size() == 0)
        {
            return null;
        }
        else
        {
            List<EvranixAudioFormat> audioFormats = new ArrayList<EvranixAudioFormat>();
            for (AudioFormat wfdAudioFmt : wfdAudioFormat) {
                audioFormats.add(new EvranixAudioFormat(wfdAudioFmt));
            }

            return audioFormats;
        }
    }

    /**
     * Method to trigger renegotiation with new video/audio format
     * @param video EvranixVideoFormat
     * @param audio EvranixAudioFormat
     * @return  true if succesful
     */
    public boolean renegotiate(EvranixVideoFormat video, EvranixAudioFormat audio) {

        // The timestamp is taken before validation, so even a call that throws resets the start
        // time used by the success log.
        mReNegotiationTs = System.currentTimeMillis();

        // Both parts of the frame rate must be positive; a zero denominator would make the rate
        // undefined, for example 30/0.
        if(video.getFrameRateNum() <= 0 || video.getFrameRateDen() <= 0) {
            throw new IllegalArgumentException("framerate parameters are not set correctly");
        }

        // Null video or audio arguments throw NullPointerException before anything is sent.
        RenegotiationParameters params = new RenegotiationParameters(video.getVideoFormat(), audio.getAudioFormat());
        try {
            // The return value only says whether the request was issued; the outcome arrives later
            // through mRenegotiationListener and onRenegotiationResult.
            return mWfdProtocol.renegotiateConnectionParameters(mConnection, params, mRenegotiationListener);
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "renegotiateConnectionParameters failed, service has crashed");
            return false;
        }
    }

    /**
     * Method to force encoder to generate an IDR frame.
     */
    public void forceIDR() {
        try {
            mConnection.forceIDR();
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "force IDR failed, service has crashed");
        }
    }

    /**
     * Method to trigger the disconnection.
     * @return status
     *     <0 if failure
     *    =0 if success
     */
    public int disconnect() {

        // Read by the disconnection callback to log elapsed time; set before the call so the
        // figure includes the whole request.
        mDisconnectionTs = System.currentTimeMillis();

        try {
            // A return of 0 means the request was made, not that disconnection finished; the
            // result comes through EvranixDisconnectListener, if one is registered.
            mConnection.disconnect();
        } catch (IOException e) {
            Log.e(LOGTAG, "Disconnect IO exception");
            return -1;
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "Disconnect failed, service has crashed");
            return -1;
        }

        return 0;
    }

    /**
     * Method to pause the current active session
     * @return  status
     *        <0 if failure
     *        =0 if success
     */
    public int pause() {
        try {
            mConnection.pause();
        } catch (IOException e) {
            Log.e(LOGTAG, "pause IO exception");
            return -1;
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "pause failed, service has crashed");
            return -1;
        }
        return 0;
    }

    /**
     * Method to resume the current connection
     * @return  status
     *        <0 if failure
     *        =0 if success
     */
    public int resume() {
        try {
            mConnection.resume();
        } catch (IOException e) {
            Log.e(LOGTAG, "resume IO exception");
            return -1;
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "resume failed, service has crashed");
            return -1;
        }
        return 0;
    }

    /* ---------------------- Connection Status --------------------*/
    /**
     * Get the current MuxerStats of the Connection
     * @return EvranixMuxerStats
     */
    public EvranixMuxerStats getMuxerStats() {
        MuxerStats wfdMuxerStats;

        try {
            wfdMuxerStats = mConnection.getMuxerStats();
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "getMuxerStats failed, service has crashed");
            return null;
        }
        return new EvranixMuxerStats(wfdMuxerStats);
    }

    /**
     * Get the current Networks status
     * @return EvranixNetworkInfo
     */
    public EvranixNetworkInfo getNetworkStatus() {
        NetworkInfo wfdNetworkInfo;

        try {
            wfdNetworkInfo = mConnection.getNetworkInfo();
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "getNetworkStatus failed, service has crashed");
            return null;
        }

        // Only the peer address and status are carried over into the public wrapper.
        return new EvranixNetworkInfo(wfdNetworkInfo.peerAddress, wfdNetworkInfo.status);
    }

    /**
     * Get the current HdcpStatus of the Connection
     * @return EvranixHdcpInfo
     */
    public EvranixHdcpInfo getHdcpStatus() {
        HdcpEvent wfdHdcpEvent;
        try {
            wfdHdcpEvent = mConnection.getHdcpStatus();
        } catch (IllegalStateException ex) {
            Log.e(LOGTAG, "getHdcpStatus failed, service has crashed");
            return null;
        }

        // Only the status code is kept; see the HDCP_AUTH_ constants in EvranixHdcpInfo.
        return new EvranixHdcpInfo(wfdHdcpEvent.status);
    }

    /* ---------------- Connection Status end ----------------*/

    /**
     * listener for receiving the disconnection result
     */
    private Wfd.DisconnectionCallback mDisconnectListener = new Wfd.DisconnectionCallback() {

        @Override
        public void onSuccess() {
            // Elapsed time is measured from the last disconnect() call; if disconnect() was never
            // called the stamp is zero and the number is meaningless.
            Log.d(LOGTAG, "KPI: Time for disconnection is: " + (System.currentTimeMillis() - mDisconnectionTs)+ " millisecs");

            if (mOnDisconnectListener != null)
                mOnDisconnectListener.onDisconnectResult(true);
        }

        @Override
        public void onFailure(int reason) {
            Log.e(LOGTAG, "Disconnection Failed: " + reason);

            if (mOnDisconnectListener != null)
                mOnDisconnectListener.onDisconnectResult(false);
        }
    };

    /**
     * listener for receiving the renegotiation result.
     */
    private Wfd.RenegotiationCallback mRenegotiationListener = new Wfd.RenegotiationCallback() {

        // Always returns true after notifying the listener.
        @Override
        public boolean onSuccess() {
            // Elapsed time is measured from the last renegotiate() call, for example 1200 ms when
            // the callback arrives 1.2 s later.
            Log.d(LOGTAG, "KPI: Time for Renegotiation is: " + (System.currentTimeMillis() - mReNegotiationTs) + " millisecs");

            if (mListener != null)
                mListener.onRenegotiationResult(true);
            return true;
        }

        @Override
        public void onFailure() {
            Log.e(LOGTAG, "Renogotiation Failed");

            if (mListener != null)
                mListener.onRenegotiationResult(false);
        }

    };

    /**
     * Listener for receiving notification on change in connection status 
     */
    private Connection.OnConnectionChangedListener mOnConnectionChangedListener = new Connection.OnConnectionChangedListener() {

        @Override
        public void onConnectionParametersChanged(NetworkInfo networkInfo) {

            // Each event is copied into a public wrapper before being delivered; when no listener
            // is set, the event is built and then dropped.
            EvranixNetworkInfo netInfo = new EvranixNetworkInfo(networkInfo.peerAddress, networkInfo.status);

            if(mListener != null) 
                mListener.onNetworkChanged(netInfo);
        }

        @Override
        public void onSourceVideoParametersChanged(SourceVideoFormat sourceFormat) {

            EvranixSourceVideoInfo sourceVideoFormat = new EvranixSourceVideoInfo(sourceFormat);

            if(mListener != null) 
                mListener.onSourceVideoChanged(sourceVideoFormat);
        }

        @Override
        public void onAudioParametersChanged(AudioFormat audioFormat) {
            //not used for now
        }

        @Override
        public void onVideoParametersChanged(VideoFormat videoFormat) {
            //not used for now
        }

        @Override
        public void onFrameDrop(FrameDropInfo frameDrop) {

            EvranixFrameDropInfo frameDropInfo = new EvranixFrameDropInfo(frameDrop.drops, frameDrop.time);

            if(mListener != null) 
                mListener.onFrameDrop(frameDropInfo);
        }

        @Override
        public void onDisplayStatusChanged(DisplayStatus status) {

            EvranixDisplayStatusInfo displayStatus = new EvranixDisplayStatusInfo(status.status);

            if(mListener != null) 
                mListener.onDisplayStatusChanged(displayStatus);
        }

        @Override
        public void onProtectionEvent(ProtectionEvent event) {

            EvranixProtectionInfo protectionEvent = new EvranixProtectionInfo(event.status);

            if(mListener != null) 
                mListener.onProtectionEvent(protectionEvent);
        }

        @Override
        public void onAudioStatusChanged(AudioStatus status) {

            EvranixAudioStatusInfo audioStatus = new EvranixAudioStatusInfo(status.status);

            if(mListener != null)
                mListener.onAudioStatusChanged(audioStatus);	 
        }

        @Override
        public void onHdcpEvent(HdcpEvent status) {

            EvranixHdcpInfo hdcpevent = new EvranixHdcpInfo(status.status);

            if(mListener != null) 
                mListener.onHdcpEvent(hdcpevent);
        }

        @Override
        public void onStreamStatusChanged(StreamEvent status) {

            EvranixStreamStatusInfo streamstatus = new EvranixStreamStatusInfo(status.status);

            if(mListener != null) 
                mListener.onStreamStatusChanged(streamstatus);
        }
    };

    /**
     * EvranixConnection Listener Interface.
     */
    public interface EvranixConnectionListener {

        /**
         * Callback for the network change status.
         * @param networkInfo EvranixNetworkInfo
         */
        public void onNetworkChanged(EvranixNetworkInfo networkInfo);

        /**
         * Callback for the Source Video format change
         * @param sourceVideoFormat EvranixSourceVideoInfo
         */
        public void onSourceVideoChanged(EvranixSourceVideoInfo sourceVideoFormat);

        /** 
         * Callback for reporting renegotiation result.
         * @param status true: renegotation successful
         *               false: renegotiation failed
         */
        public void onRenegotiationResult(boolean status);

        /**
         * Callback for reporting frame drops.
         * @param frameDropInfo
         */
        public void onFrameDrop(EvranixFrameDropInfo frameDropInfo);

        /**
         * Callback for the display parameter changes
         * @param displayStatus
         */
        public void onDisplayStatusChanged(EvranixDisplayStatusInfo displayStatus);

        /**
         * Callback for the content protection change status
         * @param protectionEvent
         */
        public void onProtectionEvent(EvranixProtectionInfo protectionEvent);


        /**
         * Callback for reporting the audio status.
         * @param audioStatus
         */
        public void onAudioStatusChanged(EvranixAudioStatusInfo audioStatus);

        /**
         * Callback for reporting HDCP status.
         * @param hdcpEvent
         */
        public void onHdcpEvent(EvranixHdcpInfo hdcpEvent);

        /**
         * Callback for reporting the streaming status.
         * @param streamStatus
         */
        public void onStreamStatusChanged(EvranixStreamStatusInfo streamStatus);
    }

    /**
     * Disconnect Listener interface
     */
    public interface EvranixDisconnectListener {
        public void onDisconnectResult(boolean status);
    }
}
