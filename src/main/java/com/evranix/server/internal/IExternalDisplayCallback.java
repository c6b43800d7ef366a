/*
 * Binder interface through which a display service reports displays arriving and leaving.
 * onDisplayConnected carries the display as a raw binder, and onDisplayDisconnected carries only
 * its int id. A client subclasses Stub and passes it to IExternalDisplayManager.addCallback; the
 * service then calls it directly, or through Proxy from another process.
 */
package com.evranix.server.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Told by the external display service when a display connects or disconnects.
 */
public interface IExternalDisplayCallback extends IInterface {
    public void onDisplayConnected(IBinder display) throws RemoteException;

    public void onDisplayDisconnected(int id) throws RemoteException;

    public abstract static class Stub extends Binder implements IExternalDisplayCallback {
        /**
         * The interface's full class name, the same in the calling and the serving process; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.evranix.server.internal.IExternalDisplayCallback";
        /**
         * onDisplayConnected is code 1 and onDisplayDisconnected is code 2. Both sides index by
         * these constants, so the order must change on both together.
         */
        static final int TRANSACTION_onDisplayConnected = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onDisplayDisconnected = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IExternalDisplayCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IExternalDisplayCallback) {
                return (IExternalDisplayCallback) iin;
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
                case TRANSACTION_onDisplayConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    // The display arrives as a raw binder; turning it into an IDisplay is left to
                    // the implementation.
                    onDisplayConnected(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDisplayDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    onDisplayDisconnected(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IExternalDisplayCallback {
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
            public void onDisplayConnected(IBinder display) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null display is written as a null binder and is read back as null by the
                    // receiver.
                    data.writeStrongBinder(display);
                    // Flags 0 makes the call synchronous: it returns only after the receiver's
                    // method has run and replied.
                    mRemote.transact(TRANSACTION_onDisplayConnected, data, reply, 0);
                    // Rethrows an exception the receiver wrote in place of writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDisplayDisconnected(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    // The same synchronous round trip as onDisplayConnected, but the payload after
                    // the token is only the id.
                    mRemote.transact(TRANSACTION_onDisplayDisconnected, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
