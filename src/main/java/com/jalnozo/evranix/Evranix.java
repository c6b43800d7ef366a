/*
 * Wraps a bound service's Wi-Fi Display protocol in a client API that reports results through
 * listener interfaces. init registers for sink-change broadcasts and binds the service. When the
 * service connects, the Wfd protocol is fetched, enabled and given a client token, and any
 * discovery requested earlier is run. Sink lists arrive by broadcast, are fetched asynchronously,
 * wrapped as EvranixSinkInfo and passed to EvranixListener. connect sends preferred formats and
 * authentication, then wraps a successful Connection. mWfdProtocol is null until the service
 * connects and again after deinit; calls made while it is null are dropped, except discovery,
 * which is deferred.
 */
package com.jalnozo.evranix;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.Connection;
import com.evranix.server.protocols.ConnectivityManager;
import com.evranix.server.protocols.Protocol;
import com.evranix.server.protocols.VideoFormat;
import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.SinkInfo;
import com.evranix.server.protocols.wfd.Wfd;

import java.util.ArrayList;
import java.util.List;

public class Evranix {
    private static final String LOGTAG = "EVRANIX";
    private static final boolean DBG = false;

    private ConnectivityManager         mConnectMgr;
    /**
     * Generic protocol object from the connectivity manager; mWfdProtocol holds the same object
     * after the cast to Wfd.
     */
    private Protocol                      mProtocol = null;
    private Wfd                           mWfdProtocol;
    private Context                       mContext;
    private EvranixListener                 mListener;
    /**
     * Set by discoverSinks so that only the first sink list after a request logs its elapsed time
     * against mDiscoveryTime.
     */
    private boolean	                      mStartDiscovery = false;
    private long                          mDiscoveryTime;
    /**
     * Start time of the latest connect call, read when a connection succeeds to log its duration.
     */
    private long                          mConnectionTs;
    /**
     * A single list that is cleared and refilled on every sink update, so the listener receives
     * the same instance each time.
     */
    private List<EvranixSinkInfo>           mAvailableSinks;
    private EvranixCancelConnectListener    mCancelConnectListener;
    /**
     * Records a discovery request made before the protocol was available; onServiceConnected
     * consumes it once, however many calls set it.
     */
    private boolean					      mDiscoveryPending = false;
    /**
     * Set on disconnect so that the next onServiceConnected also reports a restart.
     */
    private boolean                       mServiceDied = false;
    private EvranixServiceStateListener     mServiceStateListener = null;

    //API
    public boolean init(Context context, EvranixListener listener) {

        // Must run before any other method, because the callbacks use this context and listener.
        // It returns the bindService result; the protocol exists only after onServiceConnected
        // runs later.
        mContext = context;
        mListener = listener;
        mAvailableSinks = new ArrayList<EvranixSinkInfo>();

        // Register for broadcast when sink list changes
        IntentFilter filter = new IntentFilter(Wfd.ACTION_WFD_SINKS_CHANGED);
        // Broadcasts that arrive before the service connects are ignored, because mWfdProtocol is
        // still null.
        context.registerReceiver(mBroadcastReceiver, filter);

        Intent intent = new Intent("com.evranix.server.internal.protocols.IWfd");
        // BIND_AUTO_CREATE starts the service if it is not already running.
        return mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean registerServiceStateListener(EvranixServiceStateListener l) {

        // Only one state listener is held, so a later call replaces the earlier one.
        mServiceStateListener = l;
        return true;
    }

    public void deinit() {

        mContext.unregisterReceiver(mBroadcastReceiver);
        // Disables the protocol and unregisters the client token from onServiceConnected. If the
        // service throws, the remaining steps in the try are skipped, but unbinding still runs.
        if(mWfdProtocol != null){
            try{
                if(mWfdProtocol.isEnabled())
                    mWfdProtocol.setEnabled(false);
                mWfdProtocol.unregisterClient();
            }
            catch(IllegalStateException ex){
                Log.e(LOGTAG,"WfdProtoco IsEnable Query failed");
            }
        }
        // The service is unbound even when no protocol was obtained.
        if(mContext != null && mServiceConnection != null){
           mContext.unbindService(mServiceConnection);
           // Clearing the reference turns later API calls into no-ops.
           mWfdProtocol = null;
        }
    }

    public void discoverSinks() {
        if(mWfdProtocol != null) {

            try{
                // The timestamp and flag are set before the request so that the logged time covers
                // the whole discovery.
                mDiscoveryTime = System.currentTimeMillis();
                mStartDiscovery = true;
                // Only the request outcome comes back to mActionListener; the sinks arrive
                // separately through the broadcast receiver.
                mWfdProtocol.discoverSinks(mActionListener);
            }
            catch(IllegalStateException ex){
                Log.e(LOGTAG,"DiscoverSinks failed, waiting for evranix service to restart...");
            }
        } else {
            // No protocol yet, so the request waits for onServiceConnected.
            mDiscoveryPending = true;
        }
    }

    public void stopSinkDiscovery() {
        if(mWfdProtocol != null) {
            try{
                mWfdProtocol.stopSinkDiscovery();
            }
            catch(IllegalStateException ex){
                Log.e(LOGTAG,"stopSinkDiscovery failed !");
            }

        }
    }

    public void connect(EvranixSinkInfo sink, boolean pinMode, EvranixVideoFormat vid, EvranixAudioFormat aud) {

        // Defaults are 1280x720 at 30000/1001, about 29.97 fps, H.264 PROFILE_CBP level 3.1, with
        // a 7,000,000 bit rate and twice that, 14,000,000, as the transmission rate.
        VideoFormat defaultPrefVidFmt = new VideoFormat(
                           1280,   //width
                           720,    //height
                           30000,   //frameRateNum
                           1001,   //frameRateDen
                           7000000,   //bitRate
                           VideoFormat.CODEC_H_264,
                           VideoFormat.STEREOSCOPIC_NONE,
                           new VideoFormat.CodecH264(VideoFormat.CodecH264.PROFILE_CBP,
                                   VideoFormat.CodecH264.LEVEL_3_1),
                           14000000);   //transmissionRate
        // Default audio is 48000 sampling, AAC, 2 channels, used whenever aud is null.
        AudioFormat defaultPrefAudFmt = new AudioFormat(
                           48000,    //samplingRate
                           AudioFormat.CODEC_AAC,
                           16,    //bitRate
                           2);    //channels
        mConnectionTs = System.currentTimeMillis();
        // Copies each EvranixSinkInfo field into the protocol's SinkInfo.
        SinkInfo wfdsink = new SinkInfo(sink.getMacAddress(),
                                    sink.getSsid(),
                                    sink.isAvailable(),
                                    sink.getEdid(),
                                    sink.getSupportedAuthenticationMethods(),
                                    sink.isBusy());

        AuthenticationParameters auth = null;
        // pinMode true selects PIN authentication, false selects PBC.
        if(pinMode)
          auth = new AuthenticationParameters(AuthenticationParameters.AUTHENTICATION_METHOD_PIN);
        else
          auth = new AuthenticationParameters(AuthenticationParameters.AUTHENTICATION_METHOD_PBC);

        // With no protocol, nothing is sent and the listener is never called.
        if(mWfdProtocol != null) {
            try {
                // Each caller format replaces its default independently; for example, a given vid
                // with a null aud sends the caller's video with the default audio.
                if(vid != null) {
                    defaultPrefVidFmt = vid.getVideoFormat();
                }
                if(aud != null) {
                    defaultPrefAudFmt = aud.getAudioFormat();
                }
                // Preferred formats are set before connect so that they apply to this connection.
                mWfdProtocol.setPreferredVideoFormat(defaultPrefVidFmt);
                mWfdProtocol.setPreferredAudioFormat(defaultPrefAudFmt);
                mWfdProtocol.connect(wfdsink, auth, new WfdListener());
            }
            catch(IllegalStateException ex){
                // A service failure is reported at once as a null connection with error -1.
                mListener.onConnect(null, -1);
                Log.e(LOGTAG,"Connection failed, waiting for evranix service to restart...");
            }
        }
    }

    public void connect(EvranixSinkInfo sink, boolean pinMode) {
      // Uses both default formats.
      connect(sink, pinMode, null, null);
    }

    public void cancelConnect(EvranixCancelConnectListener listener) {

        // Stored before the call because mCancelConnectionListener forwards to whatever listener
        // this field holds when the result arrives.
        mCancelConnectListener = listener;
        if(mWfdProtocol != null) {
            try{
                mWfdProtocol.cancelConnect(mCancelConnectionListener);
            }
            catch(IllegalStateException ex){
                Log.e(LOGTAG,"CancelConnect failed, waiting for evranix service to restart...");
            }
        }
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder argument is unused. Each early return leaves mWfdProtocol null, so
            // pending discovery stays pending and no state callback fires.
            mConnectMgr = ConnectivityManager.getInstance(mContext);
            if (mConnectMgr == null) {
                Log.e(LOGTAG, "ConnectivityManager init failed");
                return;
            }

            mProtocol = mConnectMgr.
                          getProtocol(ConnectivityManager.PROTOCOL_WFD);
            if (mProtocol == null) {
                Log.e(LOGTAG, "WFD Protocol init failed");
                return;
            }

            mWfdProtocol = (Wfd)mProtocol;
            // Runs on every connection, including reconnections after the service died.
            if(!mWfdProtocol.isEnabled()){
                mWfdProtocol.setEnabled(true);
            }

            // Runs the deferred discovery now that the protocol exists.
            if(mDiscoveryPending){
                mDiscoveryPending = false;
                discoverSinks();
            }

            // With no listener registered, the service's state is not reported.
            if(mServiceDied) {
              // On a reconnection, onServiceRestarted is reported before onServiceConnected below,
              // and the flag is cleared even when no listener is set.
              if(mServiceStateListener != null)
                mServiceStateListener.onServiceRestarted();
              mServiceDied = false;
            }
            try {
                // Registers a new Binder token. Any exception is only logged, so
                // onServiceConnected is still reported.
                mWfdProtocol.registerClient(new Binder());
            } catch(Exception e) {
                Log.e(LOGTAG, "Exception in onServiceConnected");
            }
            if(mServiceStateListener != null)
              mServiceStateListener.onServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            // mWfdProtocol is not cleared, so API calls still reach the old object and rely on
            // catching its IllegalStateException.
            mServiceDied = true;
            if(mServiceStateListener != null)
              mServiceStateListener.onServiceDied();
        }
    };

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Wfd.ACTION_WFD_SINKS_CHANGED)) {
                // The list is requested asynchronously and delivered to mSinkListListener.
                if(mWfdProtocol != null) {
                  try {
                    mWfdProtocol.requestSinks(mSinkListListener);
                  }
                  catch(IllegalStateException ex){
                    Log.e(LOGTAG,"RequestSinks failed, waiting for evranix service to restart...");
                  }
                }
            }
        }
    };

    private WifiP2pManager.ActionListener mActionListener = new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
            mListener.discoverSinksResult(true);
        }

        @Override
        public void onFailure(int reason) {
            // The reason code is only logged; the listener sees just false.
            Log.e(LOGTAG, "WFD sink discovery failed: " + reason);
            mListener.discoverSinksResult(false);
        }
    };


    /**
     * A new instance is created per connect; protocol error codes reach onConnect unchanged.
     */
    private class WfdListener implements Wfd.OnConnectionListener {
        @Override
        public void onFailure(int error) {
            mListener.onConnect(null, error);
            Log.e(LOGTAG, "Connection failed: " + error);
        }

        @Override
        public void onSuccess(Connection connection) {
            // Measured from the latest connect call's timestamp.
            Log.d(LOGTAG,"KPI: Time for connection is: " + (System.currentTimeMillis() - mConnectionTs) + " millisecs");
            EvranixConnection c = new EvranixConnection(mWfdProtocol, connection);
            mListener.onConnect(c, 0);
        }
    }

    private Wfd.SinkListListener mSinkListListener = new Wfd.SinkListListener() {
       @Override
       public void onSinksAvailable(List<SinkInfo> list) {
           if(mStartDiscovery) {
              Log.d(LOGTAG,"KPI: Time for sink list discovery :"+ (System.currentTimeMillis()-mDiscoveryTime) + " millisecs");
              mStartDiscovery = false;
           }

           // A null list keeps the previous sinks and skips the listener; an empty list clears
           // them and reports an empty list.
           if(list == null) return;

           EvranixSinkInfo sink;
           mAvailableSinks.clear();
           for(SinkInfo s : list) {
                sink = new EvranixSinkInfo(s);
                mAvailableSinks.add(sink);
           }

           mListener.onDiscoverSinks(mAvailableSinks);
       }
    };

    /**
     * Forwards results to the listener stored by the most recent cancelConnect.
     */
    private Wfd.CancelConnectionCallback mCancelConnectionListener = new Wfd.CancelConnectionCallback() {
        @Override
        public void onSuccess() {
            mCancelConnectListener.onSuccess();
        }

        @Override
        public void onFailure(int error) {
            Log.e(LOGTAG, "Cacnel Connect Failed, Reason: " + error);
            mCancelConnectListener.onFailure(error);
        }
    };

    /**
     * onConnect gives a connection with error 0 on success, and a null connection with the
     * protocol error or -1 on failure.
     */
    public interface EvranixListener {
        public void onDiscoverSinks(List<EvranixSinkInfo> list);
        public void discoverSinksResult(boolean success);

        public void onConnect(EvranixConnection connection, int error);
    }

    public interface EvranixCancelConnectListener {
        public void onSuccess();
        public void onFailure(int error);
    }

    public interface EvranixServiceStateListener {
        void onServiceConnected();
        void onServiceDied();
        void onServiceRestarted();
    }

}
