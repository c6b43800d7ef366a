/*
 * Binder interface to the external display service. A client registers an
 * IExternalDisplayCallback, lists the current displays as binders, or asks whether any exist.
 * Stub.onTransact unpacks each call, runs the abstract method and writes the result, and Proxy
 * performs the mirror steps. The callback crosses as its binder and is rewrapped with
 * IExternalDisplayCallback.Stub.asInterface on the serving side, so across processes the service
 * reaches the client through that interface's Proxy.
 */
package com.evranix.server.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The external display service registered as Services.SERVICE_EXTERNAL_DISPLAY.
 */
public interface IExternalDisplayManager extends IInterface {
    public void addCallback(IExternalDisplayCallback callback) throws RemoteException;

    public List<IBinder> getExternalDisplays() throws RemoteException;

    public boolean hasExternalDisplays() throws RemoteException;

    public abstract static class Stub extends Binder implements IExternalDisplayManager {
        /**
         * The interface's full class name, the same in the calling and the serving process; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.evranix.server.internal.IExternalDisplayManager";
        /**
         * Codes 1 through 3 in declaration order: addCallback is 1, getExternalDisplays is 2 and
         * hasExternalDisplays is 3.
         */
        static final int TRANSACTION_addCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getExternalDisplays = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_hasExternalDisplays = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IExternalDisplayManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A manager in this process is returned as it is; a remote one is wrapped in Proxy.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IExternalDisplayManager) {
                return (IExternalDisplayManager) iin;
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
                case TRANSACTION_addCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a binder and is rewrapped. A null binder gives a
                    // null callback, which addCallback receives unchanged.
                    addCallback(IExternalDisplayCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getExternalDisplays: {
                    data.enforceInterface(DESCRIPTOR);
                    List<IBinder> result = getExternalDisplays();
                    reply.writeNoException();
                    // writeBinderList writes the count and then each binder; a null list is
                    // written as a count of -1.
                    reply.writeBinderList(result);
                    return true;
                }
                case TRANSACTION_hasExternalDisplays: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = hasExternalDisplays();
                    reply.writeNoException();
                    // Booleans cross as the int 1 or 0, and the Proxy reads any nonzero value as
                    // true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IExternalDisplayManager {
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
            public void addCallback(IExternalDisplayCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder, so the service side gets a reference through
                    // which it can call back into this process.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    mRemote.transact(TRANSACTION_addCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<IBinder> getExternalDisplays() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getExternalDisplays, data, reply, 0);
                    reply.readException();
                    // createBinderArrayList builds a new list from the count and the binders, and
                    // returns null for a count of -1.
                    return reply.createBinderArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasExternalDisplays() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_hasExternalDisplays, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
