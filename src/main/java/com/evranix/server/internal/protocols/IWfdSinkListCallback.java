/*
 * Defines the binder callback that delivers the sink list answered by IWfd.requestSinks, with a
 * Stub for the receiving side and a Proxy for the calling side. The Proxy writes the interface
 * token and the list as typed Parcelables, then makes a synchronous transact. The Stub checks the
 * token, rebuilds the list with SinkInfo.CREATOR and hands it to onSinksAvailable. Both sides must
 * agree on DESCRIPTOR, the single transaction code and this order of fields.
 */
package com.evranix.server.internal.protocols;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evranix.server.protocols.wfd.SinkInfo;

import java.util.List;

/**
 * Answer to IWfd.requestSinks: the sinks now in range.
 */
public interface IWfdSinkListCallback extends IInterface {
    public void onSinksAvailable(List<SinkInfo> sinks) throws RemoteException;

    public abstract static class Stub extends Binder implements IWfdSinkListCallback {
        /**
         * The interface's full class name, the same in the calling and the serving process; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.evranix.server.internal.protocols.IWfdSinkListCallback";
        static final int TRANSACTION_onSinksAvailable = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWfdSinkListCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Returns the Stub itself when the binder is local, so in-process callers reach
            // onSinksAvailable without any marshalling.
            if (iin != null && iin instanceof IWfdSinkListCallback) {
                return (IWfdSinkListCallback) iin;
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
                case TRANSACTION_onSinksAvailable: {
                    data.enforceInterface(DESCRIPTOR);
                    // createTypedArrayList reads the count and then each SinkInfo through CREATOR,
                    // mirroring writeTypedList; a null list written by the Proxy arrives as null.
                    onSinksAvailable(data.createTypedArrayList(SinkInfo.CREATOR));
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IWfdSinkListCallback {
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
            public void onSinksAvailable(List<SinkInfo> sinks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedList calls each SinkInfo's writeToParcel in order, so the receiver
                    // works on SinkInfo objects rebuilt from the Parcel, not the caller's.
                    data.writeTypedList(sinks);
                    mRemote.transact(TRANSACTION_onSinksAvailable, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
