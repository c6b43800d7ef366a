/*
 * Stand-in for one streaming session of the Wi-Fi Display system service (see WfdService): it keeps
 * the session's formats and state and tells the app's listeners of each change. No media is sent.
 */
package com.evranix.stubs;

import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;

import com.evranix.server.internal.protocols.IConnection;
import com.evranix.server.internal.protocols.IOnConnectionChangedListener;
import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.AudioStatus;
import com.evranix.server.protocols.DisplayStatus;
import com.evranix.server.protocols.FrameDropInfo;
import com.evranix.server.protocols.HdcpEvent;
import com.evranix.server.protocols.MuxerStats;
import com.evranix.server.protocols.NetworkInfo;
import com.evranix.server.protocols.ProtectionEvent;
import com.evranix.server.protocols.SourceVideoFormat;
import com.evranix.server.protocols.StreamEvent;
import com.evranix.server.protocols.VideoFormat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs each session call on the caller's own thread, so the listener calls made by raise, apply
 * and disconnect all happen before that call returns, unlike a call from another process, which a
 * binder thread of the service would handle.
 */
public class WfdConnection extends IConnection.Stub {

    /** Network status codes, as EvranixNetworkInfo lists them. */
    static final int CONNECTED = 1;
    static final int DISCONNECTED = 2;
    static final int PAUSED = 4;

    /** Stream status codes, as EvranixStreamStatusInfo lists them. */
    static final int STREAM_PAUSED = 1;
    static final int STREAM_ON = 2;

    /** Returned by the session calls once the connection is gone. */
    public static final int ERROR_GONE = -1;

    final WfdService.Sink sink;
    private final WfdService mService;
    private final List<IOnConnectionChangedListener> mListeners =
            new CopyOnWriteArrayList<IOnConnectionChangedListener>();
    private VideoFormat mVideo;
    private AudioFormat mAudio;
    private int mNetworkStatus = CONNECTED;
    private int mIdrCount;

    WfdConnection(WfdService service, WfdService.Sink sink, VideoFormat video, AudioFormat audio) {
        mService = service;
        this.sink = sink;
        mVideo = video;
        mAudio = audio;
    }

    public int idrCount() {
        return mIdrCount;
    }

    /**
     * Tells every listener of an event: a SourceVideoFormat, FrameDropInfo, DisplayStatus,
     * ProtectionEvent, AudioStatus, HdcpEvent or StreamEvent.
     */
    public void raise(Parcelable event) throws RemoteException {
        for (IOnConnectionChangedListener listener : mListeners) {
            if (event instanceof SourceVideoFormat) {
                listener.onSourceVideoParametersChanged((SourceVideoFormat) event);
            } else if (event instanceof FrameDropInfo) {
                listener.onFrameDrop((FrameDropInfo) event);
            } else if (event instanceof DisplayStatus) {
                listener.onDisplayStatusChanged((DisplayStatus) event);
            } else if (event instanceof ProtectionEvent) {
                listener.onProtectionEvent((ProtectionEvent) event);
            } else if (event instanceof AudioStatus) {
                listener.onAudioStatusChanged((AudioStatus) event);
            } else if (event instanceof HdcpEvent) {
                listener.onHdcpEvent((HdcpEvent) event);
            } else if (event instanceof StreamEvent) {
                listener.onStreamStatusChanged((StreamEvent) event);
            } else {
                throw new IllegalArgumentException("No listener call for " + event);
            }
        }
    }

    /** Takes renegotiated formats and tells the listeners. */
    void apply(VideoFormat video, AudioFormat audio) throws RemoteException {
        mVideo = video;
        mAudio = audio;
        for (IOnConnectionChangedListener listener : mListeners) {
            listener.onVideoParametersChanged(video);
            listener.onAudioParametersChanged(audio);
        }
    }

    /** Ends the session, freeing its sink. */
    void end() {
        mNetworkStatus = DISCONNECTED;
        mService.end(this);
    }

    private int setStream(int networkStatus, int streamStatus) throws RemoteException {
        mService.checkAlive();
        if (mNetworkStatus == DISCONNECTED) {
            return ERROR_GONE;
        }
        mNetworkStatus = networkStatus;
        raise(new StreamEvent(streamStatus));
        return 0;
    }

    public void addOnConnectionChangedListener(IBinder listener) throws RemoteException {
        mService.checkAlive();
        mListeners.add(IOnConnectionChangedListener.Stub.asInterface(listener));
    }

    public IBinder getProtocol() throws RemoteException {
        mService.checkAlive();
        return mService.protocol();
    }

    /**
     * A caller in the same process gets back this stored format object itself, not a parceled copy
     * as a remote caller would, so changing it changes the session's format.
     */
    public VideoFormat getVideoFormat() throws RemoteException {
        mService.checkAlive();
        return mVideo;
    }

    public AudioFormat getAudioFormat() throws RemoteException {
        mService.checkAlive();
        return mAudio;
    }

    public NetworkInfo getNetworkInfo() throws RemoteException {
        mService.checkAlive();
        NetworkInfo info = new NetworkInfo();
        info.peerAddress = sink.info.getMacAddress();
        info.status = mNetworkStatus;
        return info;
    }

    public int suspend() throws RemoteException {
        return setStream(PAUSED, STREAM_PAUSED);
    }

    public int pause() throws RemoteException {
        return setStream(PAUSED, STREAM_PAUSED);
    }

    public int resume() throws RemoteException {
        return setStream(CONNECTED, STREAM_ON);
    }

    /** Tells the listeners the network is disconnected; the app's protocol then ends the session. */
    public int disconnect() throws RemoteException {
        mService.checkAlive();
        if (mNetworkStatus == DISCONNECTED) {
            return ERROR_GONE;
        }
        NetworkInfo info = getNetworkInfo();
        info.status = DISCONNECTED;
        for (IOnConnectionChangedListener listener : mListeners) {
            listener.onConnectionParametersChanged(info);
        }
        return 0;
    }

    public MuxerStats getMuxerStats() throws RemoteException {
        mService.checkAlive();
        return new MuxerStats(mVideo.bitRate, mAudio.bitRate, mVideo.bitRate + mAudio.bitRate);
    }

    public void forceIDR() throws RemoteException {
        mService.checkAlive();
        mIdrCount++;
    }

    public HdcpEvent getHdcpStatus() throws RemoteException {
        mService.checkAlive();
        return new HdcpEvent(sink.hdcpStatus);
    }
}
