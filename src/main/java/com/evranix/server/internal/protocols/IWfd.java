/*
 * Binder interface for sink handling in the WFD protocol: discovering and listing sinks,
 * connecting to one with authentication parameters, cancelling or ending a connection, default
 * negotiation parameters, sink capabilities, per-connection renegotiation and one client
 * registration. A client obtains an IWfd from Stub.asInterface. Each Proxy method packs an
 * interface token and its arguments into a Parcel and makes a blocking transact. Stub.onTransact
 * in the service reads the same fields in the same order, runs the implementation and writes the
 * reply. connect returns nothing in its reply, so its outcome can only come back through the
 * listener binder, whose calls IOnConnectionListener describes.
 */
package com.evranix.server.internal.protocols;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.NegotiationParameters;
import com.evranix.server.protocols.wfd.RenegotiationParameters;
import com.evranix.server.protocols.wfd.SinkCapabilities;
import com.evranix.server.protocols.wfd.SinkInfo;

/**
 * WFD extensions of the WFD protocol. Each IBinder argument but the connection is a callback stub.
 */
public interface IWfd extends IInterface {
    public void discoverSinks(IBinder callback) throws RemoteException;

    public void stopSinkDiscovery() throws RemoteException;

    public void requestSinks(IBinder callback) throws RemoteException;

    public void connect(SinkInfo sinkInfo, AuthenticationParameters authParams, IBinder listener) throws RemoteException;

    public void cancelConnect(IBinder callback) throws RemoteException;

    public void disconnect(IBinder callback) throws RemoteException;

    public void setDefaultNegotiationParameters(NegotiationParameters parameters) throws RemoteException;

    public NegotiationParameters getDefaultNegotiationParameters() throws RemoteException;

    public SinkCapabilities getSinkCapabilities(IBinder connection) throws RemoteException;

    public boolean renegotiateConnectionParameters(IBinder connection, RenegotiationParameters params, IBinder callback) throws RemoteException;

    public void registerClient(IBinder client) throws RemoteException;

    public void unregisterClient() throws RemoteException;

    public abstract static class Stub extends Binder implements IWfd {
        /**
         * The interface's full class name, the same in the calling and the serving process; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.evranix.server.internal.protocols.IWfd";
        /**
         * Twelve codes are numbered from FIRST_CALL_TRANSACTION in method order; the proxy in one
         * process and the stub in the other must use this same table, or a call lands on the wrong
         * method.
         */
        static final int TRANSACTION_discoverSinks = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_stopSinkDiscovery = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_requestSinks = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_cancelConnect = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setDefaultNegotiationParameters = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getDefaultNegotiationParameters = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getSinkCapabilities = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_renegotiateConnectionParameters = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_registerClient = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_unregisterClient = IBinder.FIRST_CALL_TRANSACTION + 11;

        public Stub() {
            // Registers this stub under DESCRIPTOR so that asInterface in the service's own
            // process returns it directly instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null in gives null out, and a binder whose local interface is an IWfd is returned as is.
         * Any other binder, including a remote one, is wrapped in a Proxy, whose calls are checked
         * against DESCRIPTOR only when they reach the remote onTransact.
         */
        public static IWfd asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IWfd) {
                return (IWfd) iin;
            }

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_discoverSinks: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback is passed on as a raw binder and converting it is left to the
                    // implementation; a null written by the proxy arrives here as null.
                    discoverSinks(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stopSinkDiscovery: {
                    data.enforceInterface(DESCRIPTOR);
                    stopSinkDiscovery();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_requestSinks: {
                    data.enforceInterface(DESCRIPTOR);
                    requestSinks(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_connect: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the Parcel is read as sink info,
                    // authentication parameters, then listener, the order the Proxy writes them;
                    // reordering either side breaks decoding.
                    connect(data.readTypedObject(SinkInfo.CREATOR), data.readTypedObject(AuthenticationParameters.CREATOR), data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelConnect: {
                    data.enforceInterface(DESCRIPTOR);
                    cancelConnect(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    disconnect(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDefaultNegotiationParameters: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null parameter object comes back from readTypedObject as null, so
                    // setDefaultNegotiationParameters may receive null.
                    setDefaultNegotiationParameters(data.readTypedObject(NegotiationParameters.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDefaultNegotiationParameters: {
                    data.enforceInterface(DESCRIPTOR);
                    NegotiationParameters result = getDefaultNegotiationParameters();
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_getSinkCapabilities: {
                    data.enforceInterface(DESCRIPTOR);
                    // The capabilities for the given connection binder are written with a presence
                    // marker, so a null result reaches the Proxy as null.
                    SinkCapabilities result = getSinkCapabilities(data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_renegotiateConnectionParameters: {
                    data.enforceInterface(DESCRIPTOR);
                    // Two binders are read with the parameters between them, matching the Proxy's
                    // write order of connection, parameters, callback. The boolean result goes
                    // back in this reply as 1 or 0, apart from whatever is later sent through the
                    // callback.
                    boolean result = renegotiateConnectionParameters(data.readStrongBinder(), data.readTypedObject(RenegotiationParameters.CREATOR), data.readStrongBinder());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_registerClient: {
                    data.enforceInterface(DESCRIPTOR);
                    registerClient(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterClient: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterClient();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes outside the twelve go to Binder, which returns false for any it does not
            // handle.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWfd {
            /**
             * Remote service binder for every call; asBinder hands it out unchanged.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void discoverSinks(IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback);
                    // Flags 0 make the call two-way: the thread waits until the service's
                    // discoverSinks returns, and readException then rethrows any exception from
                    // that side.
                    mRemote.transact(TRANSACTION_discoverSinks, data, reply, 0);
                    reply.readException();
                } finally {
                    // Parcels are recycled on every path, including when transact throws because
                    // the service's process has died.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopSinkDiscovery() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_stopSinkDiscovery, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestSinks(IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback);
                    // Same wire layout as discoverSinks, a token then one binder, told apart only
                    // by the transaction code.
                    mRemote.transact(TRANSACTION_requestSinks, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void connect(SinkInfo sinkInfo, AuthenticationParameters authParams, IBinder listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Null sinkInfo or authParams is allowed on the wire: writeTypedObject writes
                    // only an absence marker, and the stub reads it back as null.
                    data.writeTypedObject(sinkInfo, 0);
                    data.writeTypedObject(authParams, 0);
                    // The listener goes last, so the stub reads it after both typed objects; per
                    // IOnConnectionListener, this binder receives the connection's outcome.
                    data.writeStrongBinder(listener);
                    mRemote.transact(TRANSACTION_connect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void cancelConnect(IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback);
                    mRemote.transact(TRANSACTION_cancelConnect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void disconnect(IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback);
                    // The callback is the only field after the token that the stub reads for
                    // disconnect.
                    mRemote.transact(TRANSACTION_disconnect, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setDefaultNegotiationParameters(NegotiationParameters parameters) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Passing null sends only the absence marker, and the stub hands null to the
                    // implementation.
                    data.writeTypedObject(parameters, 0);
                    mRemote.transact(TRANSACTION_setDefaultNegotiationParameters, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public NegotiationParameters getDefaultNegotiationParameters() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getDefaultNegotiationParameters, data, reply, 0);
                    reply.readException();
                    return reply.readTypedObject(NegotiationParameters.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public SinkCapabilities getSinkCapabilities(IBinder connection) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A binder sent back to the process that owns it is read there as the same
                    // local object, so the service can compare the connection by identity.
                    data.writeStrongBinder(connection);
                    mRemote.transact(TRANSACTION_getSinkCapabilities, data, reply, 0);
                    reply.readException();
                    // May return null, when the stub wrote the absence marker for a null result.
                    return reply.readTypedObject(SinkCapabilities.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean renegotiateConnectionParameters(IBinder connection, RenegotiationParameters params, IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(connection);
                    data.writeTypedObject(params, 0);
                    data.writeStrongBinder(callback);
                    // The boolean comes from this reply; the callback binder written above is a
                    // separate channel for the outcome, which IRenegotiationCallback describes.
                    mRemote.transact(TRANSACTION_renegotiateConnectionParameters, data, reply, 0);
                    reply.readException();
                    // Any nonzero int reads as true; the stub writes only 1 or 0.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerClient(IBinder client) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The client crosses as a strong binder reference, so the remote object stays
                    // alive while the service keeps the binder.
                    data.writeStrongBinder(client);
                    mRemote.transact(TRANSACTION_registerClient, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterClient() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_unregisterClient, data, reply, 0);
                    // No arguments follow the token, but readException still runs so a failure on
                    // the service side surfaces here as an exception.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
