/*
 * Lets a caller in another process ask the connectivity service for three lists of binders: its
 * protocols, its enabled protocols and its connections. Stub.asInterface turns a service binder
 * into this interface, giving back either the local Stub or a Proxy. A Proxy call writes the
 * interface token, sends the method's transaction code and reads back a binder list.
 * Stub.onTransact checks the token, runs the matching abstract method and writes its list into the
 * reply, so both sides must agree on DESCRIPTOR and on the codes.
 */
package com.evranix.server.internal.protocols;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The connectivity service, registered under this interface's class name.
 */
public interface IConnectivityManager extends IInterface {
    /**
     * All three queries return raw IBinder objects with no interface applied to them. A null list
     * from the service reaches a remote caller as null, because writeBinderList and
     * createBinderArrayList carry null as a length of -1.
     */
    public List<IBinder> getProtocols() throws RemoteException;

    public List<IBinder> getEnabledProtocols() throws RemoteException;

    public List<IBinder> getConnections() throws RemoteException;

    public abstract static class Stub extends Binder implements IConnectivityManager {
        /**
         * The interface's full class name, the same in the calling and the serving process; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.evranix.server.internal.protocols.IConnectivityManager";
        /**
         * FIRST_CALL_TRANSACTION is 1, so these codes are 1, 2 and 3. Proxy and Stub must use the
         * same numbers, so reordering or inserting a method changes the wire protocol.
         */
        static final int TRANSACTION_getProtocols = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getEnabledProtocols = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getConnections = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IConnectivityManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // Inside the serving process this finds the Stub itself, and calls then run directly
            // on the caller's thread with no parceling. Otherwise the binder is wrapped in a
            // Proxy.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IConnectivityManager) {
                return (IConnectivityManager) iin;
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
                case TRANSACTION_getProtocols: {
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from DESCRIPTOR, so a mismatched client fails before the implementation
                    // runs.
                    data.enforceInterface(DESCRIPTOR);
                    List<IBinder> result = getProtocols();
                    // The no-exception marker has to come before the list, because the Proxy calls
                    // readException before it reads the result.
                    reply.writeNoException();
                    reply.writeBinderList(result);
                    return true;
                }
                case TRANSACTION_getEnabledProtocols: {
                    data.enforceInterface(DESCRIPTOR);
                    List<IBinder> result = getEnabledProtocols();
                    reply.writeNoException();
                    reply.writeBinderList(result);
                    return true;
                }
                case TRANSACTION_getConnections: {
                    data.enforceInterface(DESCRIPTOR);
                    List<IBinder> result = getConnections();
                    reply.writeNoException();
                    reply.writeBinderList(result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IConnectivityManager {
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
            public List<IBinder> getProtocols() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes this a two-way call, so the caller's thread blocks until the
                    // service has written its reply.
                    mRemote.transact(TRANSACTION_getProtocols, data, reply, 0);
                    reply.readException();
                    return reply.createBinderArrayList();
                } finally {
                    // Both parcels return to the pool on every path, including when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<IBinder> getEnabledProtocols() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getEnabledProtocols, data, reply, 0);
                    reply.readException();
                    return reply.createBinderArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<IBinder> getConnections() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getConnections, data, reply, 0);
                    reply.readException();
                    return reply.createBinderArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
