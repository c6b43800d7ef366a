/*
 * Binder interface that carries the outcome of IWfd.cancelConnect back to its caller: either
 * onSuccess with no data or onFailure with an int reason. The caller implements Stub, and the side
 * that finishes the cancel calls it, through Proxy when it is in another process. Each call blocks
 * until the receiver's method has returned.
 */
package com.evranix.server.internal.protocols;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Result of IWfd.cancelConnect.
 */
public interface ICancelConnectionCallback extends IInterface {
    public void onSuccess() throws RemoteException;

    public void onFailure(int reason) throws RemoteException;

    public abstract static class Stub extends Binder implements ICancelConnectionCallback {
        /**
         * The interface's full class name, the same in the calling and the serving process; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.evranix.server.internal.protocols.ICancelConnectionCallback";
        /**
         * onSuccess is code 1 and onFailure is code 2; Stub and Proxy must agree on both.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICancelConnectionCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A callback in the caller's own process is used directly, so its methods run on the
            // calling thread with no parceling.
            if (iin != null && iin instanceof ICancelConnectionCallback) {
                return (ICancelConnectionCallback) iin;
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
                case TRANSACTION_onSuccess: {
                    data.enforceInterface(DESCRIPTOR);
                    // onSuccess carries nothing but the token, so nothing is read before the call.
                    onSuccess();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFailure: {
                    data.enforceInterface(DESCRIPTOR);
                    // The reason int is passed on exactly as read; its meaning is left to the
                    // implementation.
                    onFailure(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICancelConnectionCallback {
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
            public void onSuccess() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Synchronous: returns after the receiver's onSuccess has run, and
                    // readException rethrows anything it reported.
                    mRemote.transact(TRANSACTION_onSuccess, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFailure(int reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only the reason follows the token, matching the single readInt on the Stub
                    // side.
                    data.writeInt(reason);
                    mRemote.transact(TRANSACTION_onFailure, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
