/*
 * Binder interface for one external display that exposes only its id. Stub is the serving side and
 * answers getId in onTransact; Proxy is the calling side and packs the call into a Parcel.
 * asInterface returns the local object when the binder lives in this process and a Proxy
 * otherwise.
 */
package com.evranix.server.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One external display, handed out by IExternalDisplayManager.
 */
public interface IDisplay extends IInterface {
    /** The display's id as the service knows it, the one onDisplayDisconnected passes. */
    public int getId() throws RemoteException;

    public abstract static class Stub extends Binder implements IDisplay {
        /**
         * The interface's full class name, the same in the calling and the serving process; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.evranix.server.internal.IDisplay";
        /**
         * FIRST_CALL_TRANSACTION is 1, so getId travels as code 1. Stub and Proxy both read this
         * one constant.
         */
        static final int TRANSACTION_getId = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDisplay asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // In the same process the binder is the Stub itself, found by DESCRIPTOR, and calls
            // reach it directly without parceling.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDisplay) {
                return (IDisplay) iin;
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
                case TRANSACTION_getId: {
                    // Throws if the caller's interface token does not match DESCRIPTOR, before
                    // getId is run.
                    data.enforceInterface(DESCRIPTOR);
                    int result = getId();
                    // The no-exception header goes first and the int second, matching the Proxy's
                    // readException followed by readInt.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IDisplay {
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
            public int getId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getId, data, reply, 0);
                    reply.readException();
                    // The int is read before finally recycles both parcels, so the returned value
                    // does not depend on them.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
