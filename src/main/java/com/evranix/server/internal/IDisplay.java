package com.evranix.server.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * One external display, handed out by IExternalDisplayManager. The client makes no calls on it.
 */
public interface IDisplay extends IInterface {
    public abstract static class Stub extends Binder implements IDisplay {
        /**
         * The interface's full class name, the same in the calling and the serving process; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.evranix.server.internal.IDisplay";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDisplay asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // In the serving process this yields the Stub itself, so calls skip the binder. In any
            // other process a Proxy wraps the remote binder.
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
        }
    }
}
