package com.evranix.server.protocols;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.evranix.server.internal.protocols.IConnection;
import com.evranix.server.internal.protocols.IOnConnectionChangedListener;
import com.evranix.server.protocols.wfd.Wfd;
import com.evranix.util.Reflection;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client side wrapper of a remote connection. Relays calls to the connection
 * service and dispatches connection parameter changes to registered listeners.
 */
public class Connection implements Parcelable {
    
    /**
     * Message codes for ConnectionHandler. Each event type needs its own value, and handleMessage
     * silently ignores a code with no case.
     */
    private static final int MSG_VIDEO_PARAMS_CHANGED = 0;
    private static final int MSG_AUDIO_PARAMS_CHANGED = 1;
    private static final int MSG_CONNECTION_PARAMS_CHANGED = 2;
    private static final int MSG_FRAMEDROP_PARAMS_CHANGED = 3;
    private static final int MSG_DISPLAYSTATUS_PARAMS_CHANGED = 4;
    private static final int MSG_PROTECTION_PARAMS_CHANGED = 5;
    private static final int MSG_SOURCE_VIDEO_PARAMS_CHANGED = 6;
    private static final int MSG_AUDIOSTATUS_PARAMS_CHANGED = 7;
    private static final int MSG_HDCP_PARAMS_CHANGED = 8;
    private static final int MSG_STREAMSTATUS_PARAMS_CHANGED = 9;
    
    private IConnection mConnection;
    private Context mContext;
    private Handler mHandler;

    /**
     * Stays null until the first listener is added, which is why removal and dispatch check for
     * null. Being copy-on-write, a listener may add or remove listeners from inside its callback
     * while a dispatch loop keeps iterating its own snapshot.
     */
    private CopyOnWriteArrayList<OnConnectionChangedListener> mOnConnectionChangedListeners;
    /**
     * Holds one callback only. It is handed to Wfd.disconnect when the service reports network
     * status 2.
     */
    private Wfd.DisconnectionCallback mOnDisconnectListener = null; 
    
    /**
     * Default private constructor
     */
    private Connection() {
        // prevent default constructor
    }
    
    /**
     * Constructor
     * 
     * @param connection the connection service
     * @param context the application context of the process with this instance
     */
    public Connection(IConnection connection, Context context) {
        mContext = context;
        mConnection = connection;
        // Service callbacks arrive on binder threads. Posting them through a Handler on the main
        // looper means every listener runs on the main thread, in arrival order.
        mHandler = new ConnectionHandler(context.getMainLooper());
        
        try {
            // mOnConnectionChangedListener is set by a field initializer, so it is already built
            // when this body runs. Every Connection constructed registers its own listener with
            // the service.
            mConnection.addOnConnectionChangedListener(mOnConnectionChangedListener.asBinder());
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Get the protocol which created this connection
     * @return the protocol object
     */
    public Protocol getProtocol() {
        IBinder protocolBinder = null;
        try {
            protocolBinder = mConnection.getProtocol();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
        // Each call wraps the binder in a new Protocol object; it is not taken from
        // ConnectivityManager's protocol cache.
        return ConnectivityManager.createProtocol(protocolBinder, mContext);
    }
    
    /**
     * Get the Video Format being used.
     * @return the video format set between source and sink.
     */
    public VideoFormat getVideoFormat() {
        try {
            return mConnection.getVideoFormat();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
    }


    /**
     * Get the Audio Format being used.
     * @return the audio format set between source and sink.
     */
    public AudioFormat getAudioFormat() {
        try {
            return mConnection.getAudioFormat();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
    }


    /**
     * Get the network parameters of the current connection
     * @return network parameters
     */
    public NetworkInfo getNetworkInfo() {
        try {
            return mConnection.getNetworkInfo();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Suspend the connection.
     * @throws IOException if the service reports an error
     */
    public void suspend() throws IOException {
        // The service returns 0 on success, and any other value becomes an IOException carrying
        // that code. The initial -1 is never tested, because the remote call either assigns a
        // value or throws.
        int returnValue = -1;
        try {
            returnValue = mConnection.suspend();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
        if (returnValue != 0) {
            throw new IOException("Unable to suspend, error " + returnValue);
        }
    }
    
    /**
     * Resume the connection.
     * @throws IOException if the service reports an error
     */
    public void resume() throws IOException {
        // Same rule as suspend: only 0 counts as success.
        int returnValue = -1;
        try {
            returnValue = mConnection.resume();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
        if (returnValue != 0) {
            throw new IOException("Unable to resume, error " + returnValue);
        }
    }

    /**
     * Disconnect from the connected device.
     */
    public void disconnect() throws IOException {
        // Same rule as suspend: only 0 counts as success.
        int returnValue = -1;
        try {
            returnValue = mConnection.disconnect();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
        if (returnValue != 0) {
            throw new IOException("Unable to disconnect, error " + returnValue);
        }
    }

    /**
     * Pause the connection.
     * @throws IOException if the service reports an error
     */
    public void pause() throws IOException {
        // Same rule as suspend: only 0 counts as success.
        int returnValue = -1;
        try {
            returnValue = mConnection.pause();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
        if (returnValue != 0) {
            throw new IOException("Unable to pause, error " + returnValue);
        }
    }
    
    /**
     * Get information about muxer.
     * @return muxer information/status
     */
    public MuxerStats getMuxerStats() {
        try {
            return mConnection.getMuxerStats();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Force an IDR frame on the muxer.
     */
    public void forceIDR() {
        try {
            // There is no return code here; only a RemoteException surfaces to the caller.
            mConnection.forceIDR();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Get the status of HDCP capability of the sink
     * @return HDCP Capability of the sink
     */
    public HdcpEvent getHdcpStatus() {
        try {
            return mConnection.getHdcpStatus();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Add a OnConnectionChangedListener to listen for changes to the connection
     * parameters.
     * @param listener the object which listens for changes in connection
     *            parameters
     */
    public void addOnConnectionChangedListener(OnConnectionChangedListener listener) {
        if (mOnConnectionChangedListeners == null) {
            mOnConnectionChangedListeners = new CopyOnWriteArrayList<OnConnectionChangedListener>();
        }
        mOnConnectionChangedListeners.add(listener);
    }
    /**
     * Add a DisconnectionCallback
     * @param listener the DisconnectionCallback 
     */
    public void addOnDisconnectListener(Wfd.DisconnectionCallback listener) {
        // Replaces any earlier callback rather than adding to a list; passing null clears it.
        mOnDisconnectListener = listener;
    }
    
    /**
     * Remove a OnConnectionChangedListener.
     * @param listener the listener which should be removed
     */
    public void removeOnConnectionChangedListener(OnConnectionChangedListener listener) {
        // No listener was ever added, so there is nothing to remove.
        if (mOnConnectionChangedListeners == null) {
            return;
        }
        mOnConnectionChangedListeners.remove(listener);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Connection) {
            Connection connection = (Connection) o;
            // Two wrappers are equal when they wrap the same remote binder, even if they are
            // different objects, e.g. one taken from ConnectionCache and one read from a Parcel.
            return connection.getService().asBinder().equals(getService().asBinder());
        }
        return false;
    }
    
    public IConnection getService() {
        return mConnection;
    }
    
    /**
     * Binder stub handed to the service. Each callback only posts a message carrying the payload,
     * so no listener code runs on the binder thread.
     */
    private IOnConnectionChangedListener mOnConnectionChangedListener = new IOnConnectionChangedListener.Stub() {
        @Override
        public void onVideoParametersChanged(VideoFormat format) {
            mHandler.obtainMessage(MSG_VIDEO_PARAMS_CHANGED, format).sendToTarget();
        }
      
        @Override
        public void onAudioParametersChanged(AudioFormat format) {
            mHandler.obtainMessage(MSG_AUDIO_PARAMS_CHANGED, format).sendToTarget();
        }
        @Override
        public void onConnectionParametersChanged(NetworkInfo info) {
            mHandler.obtainMessage(MSG_CONNECTION_PARAMS_CHANGED, info).sendToTarget();
        }
        @Override
        public void onSourceVideoParametersChanged(SourceVideoFormat format)  {
            mHandler.obtainMessage(MSG_SOURCE_VIDEO_PARAMS_CHANGED, format).sendToTarget();
        }
        @Override
        public void onFrameDrop(FrameDropInfo info) {
            mHandler.obtainMessage(MSG_FRAMEDROP_PARAMS_CHANGED, info).sendToTarget();
        }
        @Override
        public void onDisplayStatusChanged(DisplayStatus status) {
            mHandler.obtainMessage(MSG_DISPLAYSTATUS_PARAMS_CHANGED, status).sendToTarget();
        }
        @Override
        public void onProtectionEvent(ProtectionEvent status) {
            mHandler.obtainMessage(MSG_PROTECTION_PARAMS_CHANGED, status).sendToTarget();
        }
		@Override
		public void onAudioStatusChanged(AudioStatus status) {
			mHandler.obtainMessage(MSG_AUDIOSTATUS_PARAMS_CHANGED, status).sendToTarget();
		}
        @Override
        public void onHdcpEvent(HdcpEvent status) {
            mHandler.obtainMessage(MSG_HDCP_PARAMS_CHANGED, status).sendToTarget();
        }
        @Override
        public void onStreamStatusChanged(StreamEvent status) {
            mHandler.obtainMessage(MSG_STREAMSTATUS_PARAMS_CHANGED, status).sendToTarget();
        }
    };
    
    /**
     * Callback to inform of changes to connection parameters
     */
    public interface OnConnectionChangedListener {

        /**
         * Called when the connection's VideoFormat has changed
         * @param format Video format object
         */
        public void onVideoParametersChanged(VideoFormat format);

        /**
         * Called when the connection's AudioFormat has changed
         * @param format Audio format object
         */
        public void onAudioParametersChanged(AudioFormat format);
        /**
         * Called when the connection's NetworkInfo has changed
         * @param info Network Info object
         */
        public void onConnectionParametersChanged(NetworkInfo info);
        /**
         * Called when the connection's SourceVideoFormat has changed
         * @param format Source Video format object
         */
        public void onSourceVideoParametersChanged(SourceVideoFormat format);
        /**
         * Called when the connection's Framedrop has changed
         * @param info FrameDrop object
         */
        public void onFrameDrop(FrameDropInfo info);
        /**
         * Called when the connection's Displaystatus has changed
         * @param status DisplayStatus object
         */
        public void onDisplayStatusChanged(DisplayStatus status);
        /**
         * Called when the connection's ProtectionStatus has changed
         * @param status Protection Status object
         */
        public void onProtectionEvent(ProtectionEvent status);

        /**
         * Called when the connection's AudioStatus has changed
         * @param status Audio Status object
         */
		public void onAudioStatusChanged(AudioStatus status);

        /**
         * Called when the connection's HdcpStatus has Changed
         * @param status Hdcp Status Object
         */
        public void onHdcpEvent(HdcpEvent status);

        /**
         * Called when the connection's Stream Status has changed
         * @param status Stream Status Object
         */
        public void onStreamStatusChanged(StreamEvent status);
    }
    
    /**
     * Each case casts msg.obj to the type posted with that code, so codes and payload types must
     * stay paired.
     */
    private class ConnectionHandler extends Handler {

        public ConnectionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VIDEO_PARAMS_CHANGED: {
                    // The field is read once. Because the list is copy-on-write, listeners may
                    // change registrations inside their callbacks without disturbing this loop.
                    CopyOnWriteArrayList<OnConnectionChangedListener> listeners = mOnConnectionChangedListeners;
                    if (listeners != null && listeners.size() > 0) {
                        for (OnConnectionChangedListener listener : listeners) {
                            listener.onVideoParametersChanged((VideoFormat) msg.obj);
                        }
                    }
                    break;
                }
                case MSG_AUDIO_PARAMS_CHANGED: {
                    CopyOnWriteArrayList<OnConnectionChangedListener> listeners = mOnConnectionChangedListeners;
                    if (listeners != null && listeners.size() > 0) {
                        for (OnConnectionChangedListener listener : listeners) {
                            listener.onAudioParametersChanged((AudioFormat) msg.obj);
                        }
                    }
                    break;
                }
                case MSG_CONNECTION_PARAMS_CHANGED: {
                    // Status 2 makes a Wfd protocol tear down its session
                    if (((NetworkInfo) msg.obj).status == 2) {
                        // The Wfd teardown runs before listeners hear of the change. getProtocol
                        // makes a remote call on the main thread. Protocols other than Wfd are not
                        // torn down here; they only pass the event on.
                        Protocol protocol = getProtocol();
                        if (protocol instanceof Wfd) {
                            ((Wfd) protocol).disconnect(mOnDisconnectListener);
                        }
                    }
                    CopyOnWriteArrayList<OnConnectionChangedListener> listeners = mOnConnectionChangedListeners;
                    if (listeners != null && listeners.size() > 0) {
                        for (OnConnectionChangedListener listener : listeners) {
                            listener.onConnectionParametersChanged((NetworkInfo) msg.obj);
                        }
                    }
                    break;
                }
                case MSG_FRAMEDROP_PARAMS_CHANGED: {
                    CopyOnWriteArrayList<OnConnectionChangedListener> listeners = mOnConnectionChangedListeners;
                    if (listeners != null && listeners.size() > 0) {
                        for (OnConnectionChangedListener listener : listeners) {
                            listener.onFrameDrop((FrameDropInfo) msg.obj);
                        }
                    }
                    break;
                }
                case MSG_DISPLAYSTATUS_PARAMS_CHANGED: {
                    CopyOnWriteArrayList<OnConnectionChangedListener> listeners = mOnConnectionChangedListeners;
                    if (listeners != null && listeners.size() > 0) {
                        for (OnConnectionChangedListener listener : listeners) {
                            listener.onDisplayStatusChanged((DisplayStatus) msg.obj);
                        }
                    }
                    break;
                }
                case MSG_PROTECTION_PARAMS_CHANGED: {
                    CopyOnWriteArrayList<OnConnectionChangedListener> listeners = mOnConnectionChangedListeners;
                    if (listeners != null && listeners.size() > 0) {
                        for (OnConnectionChangedListener listener : listeners) {
                            listener.onProtectionEvent((ProtectionEvent) msg.obj);
                        }
                    }
                    break;
                }
                case MSG_SOURCE_VIDEO_PARAMS_CHANGED: {
                    CopyOnWriteArrayList<OnConnectionChangedListener> listeners = mOnConnectionChangedListeners;
                    if (listeners != null && listeners.size() > 0) {
                        for (OnConnectionChangedListener listener : listeners) {
                            listener.onSourceVideoParametersChanged((SourceVideoFormat) msg.obj);
                        }
                    }
                    break;
                }
				case MSG_AUDIOSTATUS_PARAMS_CHANGED: {
					CopyOnWriteArrayList<OnConnectionChangedListener> listeners = mOnConnectionChangedListeners;
					if (listeners != null && listeners.size() > 0) {
						for (OnConnectionChangedListener listener : listeners) {
							listener.onAudioStatusChanged((AudioStatus) msg.obj);
						}
					}
					break;
				}
                case MSG_HDCP_PARAMS_CHANGED: {
                    CopyOnWriteArrayList<OnConnectionChangedListener> listeners = mOnConnectionChangedListeners;
					if (listeners != null && listeners.size() > 0) {
						for (OnConnectionChangedListener listener : listeners) {
							listener.onHdcpEvent((HdcpEvent) msg.obj);
						}
					}
                    break;
                }
                case MSG_STREAMSTATUS_PARAMS_CHANGED: {
                    CopyOnWriteArrayList<OnConnectionChangedListener> listeners = mOnConnectionChangedListeners;
					if (listeners != null && listeners.size() > 0) {
						for (OnConnectionChangedListener listener : listeners) {
							listener.onStreamStatusChanged((StreamEvent) msg.obj);
						}
					}
                    break;
                }
            }
        }
    }
    
    /**
     * Interface for allocating instances of this class from Parcel objects
     */
    public static final Parcelable.Creator<Connection> CREATOR =
            new Parcelable.Creator<Connection>()
    {
        /**
         * Allocates a new instance. 
         * 
         * @param in The Parcel to read the data from. It must have been initialized previously
         *           using {@link #writeToParcel}
         * @return The newly allocated instace.
         */
        @Override
        public Connection createFromParcel(Parcel in) {
            return new Connection(in);
        }

        /**
         * Allocates an array of the given size of instances of this class. 
         * 
         * @param size size of the array to allocate
         * @return The allocated array.
         */
        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };
    
    private Connection(Parcel in) {
        // Rebuilds the IConnection from the binder that writeToParcel wrote, under this process's
        // application context, and registers its listener with the service like any Connection.
        this(IConnection.Stub.asInterface(in.readStrongBinder()),
                Reflection.invokeInAccesibleMethodInHiddenClass("android.app.ActivityThread",
                        "currentApplication", new Class[0]));
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Passes the binder reference itself, so the receiving side talks to the same remote
        // connection.
        out.writeStrongBinder(mConnection.asBinder());
    }
}
