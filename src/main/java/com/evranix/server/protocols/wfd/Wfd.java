package com.evranix.server.protocols.wfd;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.evranix.server.internal.protocols.ConnectionCache;
import com.evranix.server.internal.protocols.ICancelConnectionCallback;
import com.evranix.server.internal.protocols.IDisconnectionCallback;
import com.evranix.server.internal.protocols.IOnConnectionListener;
import com.evranix.server.internal.protocols.IProtocol;
import com.evranix.server.internal.protocols.IRenegotiationCallback;
import com.evranix.server.internal.protocols.IWfd;
import com.evranix.server.internal.protocols.IWfdDiscoveryCallback;
import com.evranix.server.internal.protocols.IWfdSinkListCallback;
import com.evranix.server.protocols.Connection;
import com.evranix.server.protocols.Protocol;

import java.util.List;

/**
 * WFD protocol manager.
 */
public class Wfd extends Protocol {

    /**
     * Indicates that an asynchronous operation has succeeded. Used internally.
     */
    public static final int MSG_ON_SUCCESS = 1;

    /**
     * Indicates that an asynchronous operation has failed. Used internally.
     */
    public static final int MSG_ON_FAILURE = 0;

    /**
     * Static, so it is shared by every Wfd instance; only the latest renegotiation start time is
     * kept.
     */
    private static long mReNegotiationTs =0 ;

    private IWfd mWfd;
    private WfdHandler mHandler;

    public static final String ACTION_WFD_SINKS_CHANGED = "com.evranix.wfd.action.WFD_SINKS_CHANGED";

    public Wfd(IProtocol protocol, IWfd wfd, Context context) {
        super(protocol, context);
        // Connection results are posted to the main looper, so OnConnectionListener always runs on
        // the main thread.
        mHandler = new WfdHandler(context.getMainLooper());
        mWfd = wfd;
    }

    /**
     * Discover WFD sinks.
     * @param listener {@link WifiP2pManager.ActionListener} listener
     */
    public void discoverSinks(WifiP2pManager.ActionListener listener) {
        try {
            // The user listener is wrapped in a binder stub so the server can call back across
            // processes.
            IBinder callbackBinder = new DiscoveryActionListener(listener).asBinder();
            mWfd.discoverSinks(callbackBinder);
        } catch (RemoteException ex) {
            // Remote failures are turned into unchecked IllegalStateException, the pattern used by
            // every server call in this class.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Stop sink discovery.
     */
    public void stopSinkDiscovery() {
        try {
            mWfd.stopSinkDiscovery();
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Wrapper interface for implementing the usercallback
     * {@link WifiP2pManager.ActionListener}.
     * Used to receive the result of an asynchronous call from server.
     */
    private static class DiscoveryActionListener extends IWfdDiscoveryCallback.Stub {

        private WifiP2pManager.ActionListener mActionListener;

        public DiscoveryActionListener(WifiP2pManager.ActionListener listener) {
            mActionListener = listener;
        }

        @Override
        public void onSuccess() {
            // Runs on a binder thread, not the main thread, unlike the connection callbacks.
            mActionListener.onSuccess();
        }

        @Override
        public void onFailure(int reason) {
            mActionListener.onFailure(reason);
        }
    }

    /**
     * Interface for callback invocation on an action requesting available sinks.
     *
     * See {@link Wfd#requestSinks(SinkListListener)}
     *
     */
    public interface SinkListListener {

        /**
         * The list of sinks discovered.
         * @param list new list of sinks.
         */
        public void onSinksAvailable(List<SinkInfo> list);

    }


    /**
     * Wrapper interface to implement the user callback.
     * Used to receive the result of an asynchronous call.
     */
    private static class SinkListCallback extends IWfdSinkListCallback.Stub {

        private SinkListListener mListener;

        public SinkListCallback(SinkListListener listener) {
            mListener = listener;
        }

        @Override
        public void onSinksAvailable(List<SinkInfo> sinks) {
            // Delivered on the calling binder thread; listeners must handle their own thread
            // switching.
            mListener.onSinksAvailable(sinks);
        }

    }

    /**
     * Request the complete list of available sinks discovered.
     * Results will be reported using the listener provided
     * @param listener for the callback invocation on receiving the result
     */
    public void requestSinks(SinkListListener listener) {
        try {
            IBinder callbackBinder = new SinkListCallback(listener).asBinder();
            mWfd.requestSinks(callbackBinder);
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }

    }

    /**
     * Interface for callback invocation on a call to
     * {@link Wfd#connect(SinkInfo, AuthenticationParameters, OnConnectionListener)}
     *
     */
    public interface OnConnectionListener {

        /**
         * Connection is a success and the sink is connected.
         * @param connection
         */
        public void onSuccess(Connection connection);

        /**
         * Connection did not succeed.
         * @param reason
         */
        public void onFailure(int reason);
    }

    /**
     * Internal interface for callback invocation on an asynchronous call to
     * {@link Wfd#connect(SinkInfo, AuthenticationParameters, OnConnectionListener)}
     */
    private class OnConnectionListenerInternal extends IOnConnectionListener.Stub {

        private OnConnectionListener mOnConnectionListener;

        public OnConnectionListenerInternal(OnConnectionListener listener) {
            mOnConnectionListener = listener;
        }

        @Override
        public void onFailure(int reason) {
            // The reason goes in arg1 and the listener in obj; WfdHandler reads them back for
            // MSG_ON_FAILURE.
            mHandler.obtainMessage(MSG_ON_FAILURE, reason, 0, mOnConnectionListener).sendToTarget();
        }

        @Override
        public void onSuccess(IBinder connectionBinder) {
            // Listener and binder are packed in that order; WfdHandler reads index 0 as the
            // listener and index 1 as the binder.
            mHandler.obtainMessage(
                    MSG_ON_SUCCESS,
                    new Object[]{mOnConnectionListener, connectionBinder})
                    .sendToTarget();
        }
    }

    /**
     * Initiate connection to the sink indicated by sinkInfo. Upon successful connection
     * {@link OnConnectionListener#onSuccess(Connection)} provides the {@link Connection}.
     * If the connection attempt fails, listener is notified of the failure.
     *
     * @param sinkInfo the sink information with which the connection has to be established. This
     *                 is obtained from {@see com.evranix.server.protocols.wfd.Wfd#discoverSinks(WifiP2pManager.ActionListener)}
     * @param authParams authentication parameters specific for connection
     * @param listener to provide the result of a connection attempt
     */
    public void connect(SinkInfo sinkInfo, AuthenticationParameters authParams,
        OnConnectionListener listener) {
        try {
            // A new stub is created per call, so each connect attempt has its own callback.
            mWfd.connect(sinkInfo, authParams, new OnConnectionListenerInternal(listener).asBinder());
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Interface for callback invocation on an action to cancel an in progress connection attempt.
     */
    public interface CancelConnectionCallback {

        /**
         * The request to cancel connection attempt is a success.
         */
        public void onSuccess();

        /**
         * The request to cancel connection attempt failed.
         * @param reason
         */
        public void onFailure(int reason);
    }

    /**
     * Wrapper interface to implement the user callback.
     * Used to receive the result of an asynchronous call.
     */
    private static class CancelConnectionCallbackInternal extends ICancelConnectionCallback.Stub {

        private CancelConnectionCallback mCallback;

        public CancelConnectionCallbackInternal(CancelConnectionCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onSuccess() {
            // Called directly on the binder thread with no handler hop.
            mCallback.onSuccess();
        }

        @Override
        public void onFailure(int reason) {
            mCallback.onFailure(reason);
        }
    }

    /**
     * Cancel an active connection attempt.
     *
     * @param cancelConnectionCallback
     * @throws IllegalStateException if the call to the server fails
     */
    public void cancelConnect(CancelConnectionCallback cancelConnectionCallback)
    throws IllegalStateException {
        try {
            mWfd.cancelConnect(new CancelConnectionCallbackInternal(cancelConnectionCallback)
                    .asBinder());
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Interface for callback invocation for a request to disconnect an active connection.
     */
    public interface DisconnectionCallback {

        /**
         * Connection is disconnected successfully.
         */
        public void onSuccess();

        /**
         * The sink could not disconnect
         * @param reason
         */
        public void onFailure(int reason);
    }

    /**
     * Wrapper interface to implement the user callback.
     * Used to receive the result of an asynchronous call.
     */
    private static class DisconnectionCallbackInternal extends IDisconnectionCallback.Stub {

        private DisconnectionCallback mCallback;

        public DisconnectionCallbackInternal(DisconnectionCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onSuccess() {
            mCallback.onSuccess();
        }

        @Override
        public void onFailure(int reason) {
            mCallback.onFailure(reason);
        }
    }

    /**
     * Request the server to disconnect an active connection
     *
     * @param disconnectionCallback
     * @throws IllegalStateException
     */
    public void disconnect(DisconnectionCallback disconnectionCallback)
            throws IllegalStateException {
        try {
            mWfd.disconnect(new DisconnectionCallbackInternal(disconnectionCallback).asBinder());
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Sets default negotiation parameters.
     * @param parameters
     */
    public void setDefaultNegotiationParameters(NegotiationParameters parameters) {
        try {
            mWfd.setDefaultNegotiationParameters(parameters);
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public NegotiationParameters getDefaultNegotiationParameters() {
        try {
            return mWfd.getDefaultNegotiationParameters();
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }


    /**
     * Returns supported connection preferences of the sink.
     *
     * @param connection
     * @return the sink's supported connection preferences
     */
    public SinkCapabilities getSinkCapabilities(Connection connection) {
        try {
            // Identifies the connection to the server by its service binder.
            return mWfd.getSinkCapabilities(connection.getService().asBinder());
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Interface of the callback to receive the result of an asynchronous call to
     * {@link Wfd#renegotiateConnectionParameters(Connection, RenegotiationParameters,
     * RenegotiationCallback)}
     */
    public interface RenegotiationCallback {

        /**
         * Connection parameters were successfully renegotiated.
         */
        public boolean onSuccess();

        /**
         * The connection could not be renegotiated.
         */
        public void onFailure();
    }

    /**
     * Wrapper interface to implement the user callback.
     * Used to receive the result of an asynchronous call.
     */
    private static class RenegotiationCallbackInternal extends IRenegotiationCallback.Stub {

        private RenegotiationCallback mCallback;

        public RenegotiationCallbackInternal(RenegotiationCallback callback) {
            mCallback = callback;
        }

        @Override
        public boolean onSuccess() {
            // Logs elapsed time since the last renegotiateConnectionParameters call; overlapping
            // renegotiations share one timestamp, so the figure can be off.
            Log.d("WFD", "KPI: Time for Renegotiation is: " + ((System.currentTimeMillis() - mReNegotiationTs)) + " millisecs");
            // The user's boolean result is passed back to the server as the return value of this
            // binder call.
            return mCallback.onSuccess();
        }

        @Override
        public void onFailure() {
            mCallback.onFailure();
        }

    }

    /**
     * Renegotiate connection parameters with the sink.
     *
     * @param connection
     * @param params negotiation parameters for use during renegotiation
     * @param callback for invocation on re-negotiation success or failure
     * @return the server's result for the renegotiation request
     * @throws IllegalStateException
     */
    public boolean renegotiateConnectionParameters(Connection connection,
                                                   RenegotiationParameters params,
                                                   RenegotiationCallback callback)
            throws IllegalStateException {
        try {
            // Timestamp is taken before the remote call so the logged time includes the full round
            // trip.
            mReNegotiationTs = System.currentTimeMillis();
            IRenegotiationCallback internalCallback = new RenegotiationCallbackInternal(callback);
            return mWfd.renegotiateConnectionParameters(connection.getService().asBinder(),
                    params,
                    internalCallback.asBinder());
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Register this client with the protocol server.
     * @throws IllegalStateException
     */
    public void registerClient(IBinder client) {
        try {
            mWfd.registerClient(client);
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Remove the client from the list of registered clients.
     * @throws IllegalStateException
     */
    public void unregisterClient() {
        try {
            mWfd.unregisterClient();
        } catch (RemoteException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Moves connection results from binder threads onto the looper given at construction.
     */
    private class WfdHandler extends Handler {

        public WfdHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_ON_FAILURE:
                    // The local declared here is reused by the MSG_ON_SUCCESS case, because both
                    // cases share one switch scope.
                    OnConnectionListener onConnectionListener = (OnConnectionListener) message.obj;
                    onConnectionListener.onFailure(message.arg1);
                    break;
                case MSG_ON_SUCCESS:
                    Object[] objArray = (Object[]) message.obj;
                    IBinder connectionBinder = (IBinder) objArray[1];
                    // The Connection is built and cached on the handler thread before the listener
                    // sees it.
                    Connection connection = ConnectionCache.createAndAdd(connectionBinder, mContext);
                    onConnectionListener = (OnConnectionListener) objArray[0];
                    onConnectionListener.onSuccess(connection);
                    break;
                // Unknown message codes are ignored.
                default:
                    break;
            }
        }
    }

}
