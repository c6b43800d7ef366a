/*
 * Exposes one protocol of the service across processes: its name, preferred video and audio
 * formats, an enabled flag, the binders of its connections and a binder for protocol-specific
 * extensions. A client gets an IProtocol from Stub.asInterface and calls it like a local object.
 * The Proxy writes the interface token and arguments into a Parcel, transacts with the method's
 * code and reads the result. Stub.onTransact in the serving process reads the same fields in the
 * same order, calls the implementation and writes the reply. Every call waits for that reply, and
 * the Parcels are recycled in finally blocks whether the call succeeds or throws.
 */
package com.evranix.server.internal.protocols;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.VideoFormat;

import java.util.List;

/**
 * One protocol of the connectivity service.
 */
public interface IProtocol extends IInterface {
    public String getName() throws RemoteException;

    public VideoFormat getPreferredVideoFormat() throws RemoteException;

    public void setPreferredVideoFormat(VideoFormat format) throws RemoteException;

    public AudioFormat getPreferredAudioFormat() throws RemoteException;

    public void setPreferredAudioFormat(AudioFormat format) throws RemoteException;

    public void setEnabled(boolean enabled) throws RemoteException;

    public boolean isEnabled() throws RemoteException;

    public List<IBinder> getConnections() throws RemoteException;

    public IBinder getProtocolExtensions() throws RemoteException;

    public abstract static class Stub extends Binder implements IProtocol {
        /**
         * The interface's full class name, the same in the calling and the serving process; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.evranix.server.internal.protocols.IProtocol";
        /**
         * The nine codes count up from FIRST_CALL_TRANSACTION in declaration order, and Proxy and
         * Stub must share this table, so a new method belongs at the end to keep existing numbers
         * stable.
         */
        static final int TRANSACTION_getName = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getPreferredVideoFormat = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setPreferredVideoFormat = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPreferredAudioFormat = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setPreferredAudioFormat = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_isEnabled = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getConnections = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getProtocolExtensions = IBinder.FIRST_CALL_TRANSACTION + 8;

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface, called in this same
            // process, returns it directly and calls skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it lives in this process, and
         * otherwise a Proxy that forwards each call. A Proxy is not checked against the remote
         * side until enforceInterface runs there on a call.
         */
        public static IProtocol asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IProtocol) {
                return (IProtocol) iin;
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
                case TRANSACTION_getName: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = getName();
                    reply.writeNoException();
                    // The no-exception header comes before the result because the Proxy's
                    // readException reads it first; writing the string first would shift every
                    // field it reads.
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getPreferredVideoFormat: {
                    data.enforceInterface(DESCRIPTOR);
                    VideoFormat result = getPreferredVideoFormat();
                    reply.writeNoException();
                    // writeTypedObject writes a presence marker before the object, so a null
                    // format travels as the marker alone and readTypedObject on the proxy side
                    // returns null.
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_setPreferredVideoFormat: {
                    data.enforceInterface(DESCRIPTOR);
                    // The format is rebuilt through VideoFormat.CREATOR, and a null sent by the
                    // proxy is read back as null, so setPreferredVideoFormat may receive null.
                    setPreferredVideoFormat(data.readTypedObject(VideoFormat.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getPreferredAudioFormat: {
                    data.enforceInterface(DESCRIPTOR);
                    AudioFormat result = getPreferredAudioFormat();
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_setPreferredAudioFormat: {
                    data.enforceInterface(DESCRIPTOR);
                    setPreferredAudioFormat(data.readTypedObject(AudioFormat.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans travel as ints, and any nonzero value reads as true, so a peer
                    // writing 2 still enables.
                    setEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isEnabled: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = isEnabled();
                    reply.writeNoException();
                    // Written as 1 or 0 to match the proxy's readInt() != 0.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getConnections: {
                    data.enforceInterface(DESCRIPTOR);
                    List<IBinder> result = getConnections();
                    reply.writeNoException();
                    // writeBinderList writes the list's size and then each binder, or -1 for a
                    // null list, which createBinderArrayList in the Proxy turns back into null.
                    reply.writeBinderList(result);
                    return true;
                }
                case TRANSACTION_getProtocolExtensions: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder result = getProtocolExtensions();
                    reply.writeNoException();
                    // The extensions object crosses as a raw binder, so nothing in this interface
                    // fixes which interface it implements.
                    reply.writeStrongBinder(result);
                    return true;
                }
            }
            // Codes not handled above, such as the system's own, go to Binder, which returns false
            // for any it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IProtocol {
            /**
             * The remote binder every call is sent to; asBinder returns it, so passing this proxy
             * into another call passes the original remote object rather than the wrapper.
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
            public String getName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A two-way transaction: the thread blocks until the serving process has run
                    // getName and written its reply, and a RemoteException is thrown if that
                    // process has died.
                    mRemote.transact(TRANSACTION_getName, data, reply, 0);
                    // readException rethrows any exception the serving side wrote in place of the
                    // no-exception header; only after it returns can the string be read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both Parcels go back to the pool here even when transact or readException
                    // throws; neither may be used after recycling.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public VideoFormat getPreferredVideoFormat() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPreferredVideoFormat, data, reply, 0);
                    reply.readException();
                    return reply.readTypedObject(VideoFormat.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPreferredVideoFormat(VideoFormat format) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(format, 0);
                    mRemote.transact(TRANSACTION_setPreferredVideoFormat, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AudioFormat getPreferredAudioFormat() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getPreferredAudioFormat, data, reply, 0);
                    reply.readException();
                    return reply.readTypedObject(AudioFormat.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setPreferredAudioFormat(AudioFormat format) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(format, 0);
                    mRemote.transact(TRANSACTION_setPreferredAudioFormat, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enabled ? 1 : 0);
                    mRemote.transact(TRANSACTION_setEnabled, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isEnabled() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_isEnabled, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true, mirroring how onTransact decodes setEnabled.
                    return reply.readInt() != 0;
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
                    // Builds a new list from the reply, or returns null when the service returned
                    // a null list.
                    return reply.createBinderArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder getProtocolExtensions() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getProtocolExtensions, data, reply, 0);
                    reply.readException();
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
