/*
 * Stand-in for the Wi-Fi Display system service, which runs on a device and commands the sinks it
 * streams to: it is not rebuilt here. This plain in-process replacement registers the connectivity
 * service, its WFD protocol and the protocol's IWfd extensions, keeps the sinks in range that its
 * caller puts there, and makes connections to them, so that the library's code runs on Robolectric.
 */
package com.evranix.stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.evranix.server.internal.protocols.ICancelConnectionCallback;
import com.evranix.server.internal.protocols.IConnectivityManager;
import com.evranix.server.internal.protocols.IDisconnectionCallback;
import com.evranix.server.internal.protocols.IOnConnectionListener;
import com.evranix.server.internal.protocols.IProtocol;
import com.evranix.server.internal.protocols.IRenegotiationCallback;
import com.evranix.server.internal.protocols.IWfd;
import com.evranix.server.internal.protocols.IWfdDiscoveryCallback;
import com.evranix.server.internal.protocols.IWfdSinkListCallback;
import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.VideoFormat;
import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.Constants;
import com.evranix.server.protocols.wfd.NegotiationParameters;
import com.evranix.server.protocols.wfd.RenegotiationParameters;
import com.evranix.server.protocols.wfd.SinkCapabilities;
import com.evranix.server.protocols.wfd.SinkInfo;
import com.evranix.server.protocols.wfd.Wfd;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Works wholly inside the test's process: calls on it and on its protocol and extension binders
 * run on the caller's thread rather than on a binder thread of a separate service. Connection
 * results and service-connection notices are posted to the main looper. kill only sets a flag that
 * makes later calls throw DeadObjectException, as calls on a dead binder do, and no process ends.
 */
public class WfdService extends IConnectivityManager.Stub {

    /** Failure reasons: never 0, which the SDK reports with a connection as success. */
    public static final int REASON_NO_SUCH_SINK = 1;
    public static final int REASON_BUSY = WifiP2pManager.BUSY;
    public static final int REASON_AUTHENTICATION_METHOD = 3;
    public static final int REASON_CANCELLED = 4;
    /** Cancel or disconnect with nothing to act on. */
    public static final int REASON_NOTHING_TO_DO = 5;

    /** A sink in range: what it reports, what it supports and its connection, if any. */
    static class Sink {
        final SinkInfo info;
        final List<VideoFormat> video;
        final List<AudioFormat> audio;
        final int hdcpStatus;
        WfdConnection connection;

        Sink(SinkInfo info, List<VideoFormat> video, List<AudioFormat> audio, int hdcpStatus) {
            this.info = info;
            this.video = video;
            this.audio = audio;
            this.hdcpStatus = hdcpStatus;
        }

        /** The sink as discovery reports it now: busy while connected. */
        SinkInfo current() {
            return new SinkInfo(info.getMacAddress(), info.getSsid(), info.isAvailable(), info.getEdid(),
                    info.getSupportedAuthenticationMethods(), info.isBusy() || connection != null);
        }
    }

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final Map<String, Sink> mSinks = new LinkedHashMap<String, Sink>();
    private final List<ServiceConnection> mBound = new ArrayList<ServiceConnection>();
    private final Map<Integer, IBinder> mClients = new HashMap<Integer, IBinder>();
    private final WfdProtocol mProtocol = new WfdProtocol();
    private final WfdExtensions mWfd = new WfdExtensions();
    private boolean mDead;
    private boolean mDiscovering;
    private Runnable mPendingConnect;
    private IOnConnectionListener mPendingListener;

    /** Registers the service with the platform under IConnectivityManager's class name. */
    public WfdService(Context context) {
        mContext = context;
        ShadowServiceManager.addBinderService(IConnectivityManager.class.getName(), IConnectivityManager.class, this);
    }

    /** Puts a sink in range; while discovery runs, apps are told that the sinks changed. */
    public void putSink(SinkInfo info, List<VideoFormat> video, List<AudioFormat> audio, int hdcpStatus) {
        mSinks.put(info.getMacAddress(), new Sink(info, video, audio, hdcpStatus));
        if (mDiscovering) {
            mContext.sendBroadcast(new Intent(Wfd.ACTION_WFD_SINKS_CHANGED));
        }
    }

    /**
     * The app's context, except that it binds the action IWfd to this service, as Android before
     * 5.0 bound an intent by its action alone.
     */
    public Context bindingContext() {
        return new ContextWrapper(mContext) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                if (!IWfd.class.getName().equals(service.getAction())) {
                    return super.bindService(service, conn, flags);
                }
                mBound.add(conn);
                if (!mDead) {
                    tellConnected(conn);
                }
                return true;
            }

            @Override
            public void unbindService(ServiceConnection conn) {
                if (!mBound.remove(conn)) {
                    super.unbindService(conn);
                }
            }
        };
    }

    /** Kills the service: every call on its binders fails, and bound apps are told. */
    public void kill() {
        mDead = true;
        for (final ServiceConnection conn : mBound) {
            mMain.post(new Runnable() {
                public void run() {
                    conn.onServiceDisconnected(component());
                }
            });
        }
    }

    /** Brings the service back; bound apps are told it is connected again. */
    public void restart() {
        mDead = false;
        for (ServiceConnection conn : mBound) {
            tellConnected(conn);
        }
    }

    public boolean isBound() {
        return !mBound.isEmpty();
    }

    public int clientCount() {
        return mClients.size();
    }

    public boolean isDiscovering() {
        return mDiscovering;
    }

    /** The connection to the sink with this MAC address, or null. */
    public WfdConnection connectionTo(String macAddress) {
        Sink sink = mSinks.get(macAddress);
        return sink == null ? null : sink.connection;
    }

    private ComponentName component() {
        return new ComponentName(mContext, WfdService.class);
    }

    private void tellConnected(final ServiceConnection conn) {
        mMain.post(new Runnable() {
            public void run() {
                conn.onServiceConnected(component(), WfdService.this);
            }
        });
    }

    /**
     * Stands in for binder death. A call on a dead remote binder throws DeadObjectException, and
     * here each stub call throws it between kill and restart.
     */
    void checkAlive() throws DeadObjectException {
        if (mDead) {
            throw new DeadObjectException();
        }
    }

    IBinder protocol() {
        return mProtocol;
    }

    /** Ends a connection: it leaves the protocol and frees its sink. */
    void end(WfdConnection connection) {
        mProtocol.mConnections.remove(connection);
        connection.sink.connection = null;
    }

    @Override
    public List<IBinder> getProtocols() throws RemoteException {
        checkAlive();
        List<IBinder> protocols = new ArrayList<IBinder>();
        protocols.add(mProtocol);
        return protocols;
    }

    @Override
    public List<IBinder> getEnabledProtocols() throws RemoteException {
        checkAlive();
        List<IBinder> protocols = new ArrayList<IBinder>();
        if (mProtocol.mEnabled) {
            protocols.add(mProtocol);
        }
        return protocols;
    }

    @Override
    public List<IBinder> getConnections() throws RemoteException {
        return mProtocol.getConnections();
    }

    /** The WFD protocol: disabled until enabled, with its preferred formats and connections. */
    private class WfdProtocol extends IProtocol.Stub {
        VideoFormat mVideo = new VideoFormat();
        AudioFormat mAudio = new AudioFormat();
        boolean mEnabled;
        final List<IBinder> mConnections = new ArrayList<IBinder>();

        public String getName() throws RemoteException {
            checkAlive();
            return Constants.PROTOCOL_ID;
        }

        public VideoFormat getPreferredVideoFormat() throws RemoteException {
            checkAlive();
            // A caller in the same process gets the stored object itself, not a parceled copy as
            // across processes. Changing it after the call therefore changes the preferred format,
            // which complete hands to each new connection.
            return mVideo;
        }

        public void setPreferredVideoFormat(VideoFormat format) throws RemoteException {
            checkAlive();
            mVideo = format;
        }

        public AudioFormat getPreferredAudioFormat() throws RemoteException {
            checkAlive();
            return mAudio;
        }

        public void setPreferredAudioFormat(AudioFormat format) throws RemoteException {
            checkAlive();
            mAudio = format;
        }

        public void setEnabled(boolean enabled) throws RemoteException {
            checkAlive();
            mEnabled = enabled;
        }

        public boolean isEnabled() throws RemoteException {
            checkAlive();
            return mEnabled;
        }

        public List<IBinder> getConnections() throws RemoteException {
            checkAlive();
            return new ArrayList<IBinder>(mConnections);
        }

        public IBinder getProtocolExtensions() throws RemoteException {
            checkAlive();
            return mWfd;
        }
    }

    private class WfdExtensions extends IWfd.Stub {
        NegotiationParameters mDefaults = new NegotiationParameters();

        public void discoverSinks(IBinder callback) throws RemoteException {
            checkAlive();
            IWfdDiscoveryCallback cb = IWfdDiscoveryCallback.Stub.asInterface(callback);
            if (!mProtocol.mEnabled) {
                cb.onFailure(WifiP2pManager.BUSY);
                return;
            }
            mDiscovering = true;
            cb.onSuccess();
            mContext.sendBroadcast(new Intent(Wfd.ACTION_WFD_SINKS_CHANGED));
        }

        public void stopSinkDiscovery() throws RemoteException {
            checkAlive();
            mDiscovering = false;
        }

        public void requestSinks(IBinder callback) throws RemoteException {
            checkAlive();
            List<SinkInfo> sinks = new ArrayList<SinkInfo>();
            for (Sink sink : mSinks.values()) {
                sinks.add(sink.current());
            }
            IWfdSinkListCallback.Stub.asInterface(callback).onSinksAvailable(sinks);
        }

        /** Completes when the main looper next runs, unless cancelled first. */
        public void connect(final SinkInfo sinkInfo, final AuthenticationParameters authParams, IBinder listener)
                throws RemoteException {
            checkAlive();
            mPendingListener = IOnConnectionListener.Stub.asInterface(listener);
            mPendingConnect = new Runnable() {
                public void run() {
                    IOnConnectionListener pending = mPendingListener;
                    mPendingConnect = null;
                    mPendingListener = null;
                    try {
                        complete(sinkInfo, authParams, pending);
                    } catch (RemoteException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            mMain.post(mPendingConnect);
        }

        private void complete(SinkInfo sinkInfo, AuthenticationParameters authParams, IOnConnectionListener listener)
                throws RemoteException {
            Sink sink = mSinks.get(sinkInfo.getMacAddress());
            if (sink == null || !sink.info.isAvailable()) {
                listener.onFailure(REASON_NO_SUCH_SINK);
            } else if (sink.current().isBusy()) {
                listener.onFailure(REASON_BUSY);
            } else if (!sink.info.getSupportedAuthenticationMethods().contains(authParams.getAuthenticationMethod())) {
                listener.onFailure(REASON_AUTHENTICATION_METHOD);
            } else {
                sink.connection = new WfdConnection(WfdService.this, sink, mProtocol.mVideo, mProtocol.mAudio);
                mProtocol.mConnections.add(sink.connection);
                listener.onSuccess(sink.connection);
            }
        }

        public void cancelConnect(IBinder callback) throws RemoteException {
            checkAlive();
            ICancelConnectionCallback cb = ICancelConnectionCallback.Stub.asInterface(callback);
            if (mPendingConnect == null) {
                cb.onFailure(REASON_NOTHING_TO_DO);
                return;
            }
            mMain.removeCallbacks(mPendingConnect);
            IOnConnectionListener pending = mPendingListener;
            mPendingConnect = null;
            mPendingListener = null;
            cb.onSuccess();
            pending.onFailure(REASON_CANCELLED);
        }

        /** Ends every connection of the protocol. */
        public void disconnect(IBinder callback) throws RemoteException {
            checkAlive();
            IDisconnectionCallback cb = IDisconnectionCallback.Stub.asInterface(callback);
            boolean none = mProtocol.mConnections.isEmpty();
            for (IBinder connection : new ArrayList<IBinder>(mProtocol.mConnections)) {
                ((WfdConnection) connection).end();
            }
            try {
                if (none) {
                    cb.onFailure(REASON_NOTHING_TO_DO);
                } else {
                    cb.onSuccess();
                }
            } catch (RuntimeException e) {
                // What the app's callback throws stays with the service, as it would over a binder.
                Log.w("WfdService", "Disconnection callback threw", e);
            }
        }

        public void setDefaultNegotiationParameters(NegotiationParameters parameters) throws RemoteException {
            checkAlive();
            mDefaults = parameters;
        }

        public NegotiationParameters getDefaultNegotiationParameters() throws RemoteException {
            checkAlive();
            return mDefaults;
        }

        public SinkCapabilities getSinkCapabilities(IBinder connection) throws RemoteException {
            checkAlive();
            Sink sink = ((WfdConnection) connection).sink;
            return new SinkCapabilities(sink.current(), sink.video, sink.audio, 0);
        }

        /** Applies formats the sink supports; refuses any other. */
        public boolean renegotiateConnectionParameters(IBinder connection, RenegotiationParameters params,
                IBinder callback) throws RemoteException {
            checkAlive();
            // The parameters carry the video format, then the audio format.
            Parcel parcel = Parcel.obtain();
            params.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            VideoFormat video = VideoFormat.CREATOR.createFromParcel(parcel);
            AudioFormat audio = AudioFormat.CREATOR.createFromParcel(parcel);
            parcel.recycle();

            WfdConnection c = (WfdConnection) connection;
            IRenegotiationCallback cb = IRenegotiationCallback.Stub.asInterface(callback);
            if (!supports(c.sink, video, audio)) {
                cb.onFailure();
                return false;
            }
            c.apply(video, audio);
            return cb.onSuccess();
        }

        public void registerClient(IBinder client) throws RemoteException {
            checkAlive();
            // Within one process and outside a binder transaction, getCallingPid gives the same id
            // on each call. Every client registered from the test therefore shares one key, and a
            // second registerClient replaces the first, where separate app processes would each
            // get their own entry.
            mClients.put(Binder.getCallingPid(), client);
        }

        public void unregisterClient() throws RemoteException {
            checkAlive();
            mClients.remove(Binder.getCallingPid());
        }
    }

    private static boolean supports(Sink sink, VideoFormat video, AudioFormat audio) {
        boolean videoSupported = false;
        for (VideoFormat v : sink.video) {
            videoSupported |= v.width == video.width && v.height == video.height && v.codec == video.codec
                    && v.frameRateNum == video.frameRateNum && v.frameRateDen == video.frameRateDen;
        }
        boolean audioSupported = false;
        for (AudioFormat a : sink.audio) {
            audioSupported |= a.samplingRate == audio.samplingRate && a.codec == audio.codec
                    && a.channels == audio.channels;
        }
        return videoSupported && audioSupported;
    }
}
