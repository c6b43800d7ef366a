/*
 * Binder interface for one protocol connection, covering 12 calls. It offers queries for the video
 * and audio formats, network info, muxer stats and HDCP status; suspend, resume, disconnect and
 * pause, which return an int status; forceIDR; registration of a change listener; and getProtocol,
 * which returns a binder. Stub.onTransact maps each code to its abstract method and writes the
 * result, while Proxy writes the token, transacts synchronously and reads the reply in the same
 * order. Parcelable results go through writeTypedObject and readTypedObject, so a null result
 * crosses as null, and each type's CREATOR sets its own field layout.
 */
package com.evranix.server.internal.protocols;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.HdcpEvent;
import com.evranix.server.protocols.MuxerStats;
import com.evranix.server.protocols.NetworkInfo;
import com.evranix.server.protocols.VideoFormat;

/**
 * One connection of a protocol. The int calls return 0 on success, else an error code.
 */
public interface IConnection extends IInterface {
    /**
     * The listener is a raw binder rather than a typed interface, so neither side in this file
     * wraps or checks it.
     */
    public void addOnConnectionChangedListener(IBinder listener) throws RemoteException;

    /**
     * Returns a binder without wrapping it; how to interpret it is up to the caller.
     */
    public IBinder getProtocol() throws RemoteException;

    public VideoFormat getVideoFormat() throws RemoteException;

    public AudioFormat getAudioFormat() throws RemoteException;

    public NetworkInfo getNetworkInfo() throws RemoteException;

    public int suspend() throws RemoteException;

    public int resume() throws RemoteException;

    public int disconnect() throws RemoteException;

    public int pause() throws RemoteException;

    public MuxerStats getMuxerStats() throws RemoteException;

    /**
     * No result: the caller learns only that no exception came back.
     */
    public void forceIDR() throws RemoteException;

    public HdcpEvent getHdcpStatus() throws RemoteException;

    public abstract static class Stub extends Binder implements IConnection {
        /**
         * The interface's full class name, the same in the calling and the serving process; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.evranix.server.internal.protocols.IConnection";
        /**
         * Codes 1 to 12 in declaration order, from addOnConnectionChangedListener at 1 to
         * getHdcpStatus at 12. Inserting a method shifts every later code, so Stub and Proxy must
         * change together.
         */
        static final int TRANSACTION_addOnConnectionChangedListener = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getProtocol = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getVideoFormat = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getAudioFormat = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getNetworkInfo = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_suspend = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getMuxerStats = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_forceIDR = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getHdcpStatus = IBinder.FIRST_CALL_TRANSACTION + 11;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IConnection asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Local connection objects skip parceling; only binders from another process get a
            // Proxy.
            if (iin != null && iin instanceof IConnection) {
                return (IConnection) iin;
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
                case TRANSACTION_addOnConnectionChangedListener: {
                    // enforceInterface rejects a call whose token is not DESCRIPTOR before the
                    // listener is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The binder is passed straight through, including a null one.
                    addOnConnectionChangedListener(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getProtocol: {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder result = getProtocol();
                    reply.writeNoException();
                    // The result is written as a strong binder, so the caller receives a usable
                    // reference to it.
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_getVideoFormat: {
                    data.enforceInterface(DESCRIPTOR);
                    VideoFormat result = getVideoFormat();
                    reply.writeNoException();
                    // writeTypedObject writes 0 for a null result, otherwise 1 followed by the
                    // object's writeToParcel with flags 0. The Proxy's readTypedObject reads it
                    // back the same way.
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_getAudioFormat: {
                    data.enforceInterface(DESCRIPTOR);
                    AudioFormat result = getAudioFormat();
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_getNetworkInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    NetworkInfo result = getNetworkInfo();
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_suspend: {
                    data.enforceInterface(DESCRIPTOR);
                    // suspend, resume, disconnect and pause all share this shape: the header, then
                    // the int status from the implementation.
                    int result = suspend();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_resume: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = resume();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    // disconnect returns only the int; any listener notification is left to the
                    // implementation.
                    int result = disconnect();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = pause();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getMuxerStats: {
                    data.enforceInterface(DESCRIPTOR);
                    MuxerStats result = getMuxerStats();
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
                case TRANSACTION_forceIDR: {
                    data.enforceInterface(DESCRIPTOR);
                    // forceIDR writes only the no-exception header, so the Proxy reads nothing
                    // after readException.
                    forceIDR();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getHdcpStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    HdcpEvent result = getHdcpStatus();
                    reply.writeNoException();
                    reply.writeTypedObject(result, 0);
                    return true;
                }
            }
            // Codes outside 1 to 12 go to Binder.onTransact, which returns false for any code it
            // does not handle.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IConnection {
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
            public void addOnConnectionChangedListener(IBinder listener) throws RemoteException {
                // Each Proxy call takes two parcels from the pool and recycles both in finally,
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The listener binder follows the token, and the Stub reads it with
                    // readStrongBinder at the same position.
                    data.writeStrongBinder(listener);
                    mRemote.transact(TRANSACTION_addOnConnectionChangedListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder getProtocol() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getProtocol, data, reply, 0);
                    reply.readException();
                    // From another process this is a proxy reference to the binder, not the object
                    // itself.
                    return reply.readStrongBinder();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public VideoFormat getVideoFormat() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getVideoFormat, data, reply, 0);
                    reply.readException();
                    // readTypedObject reads the null marker first and calls VideoFormat.CREATOR
                    // only when an object is present, so a null format from the implementation
                    // comes back as null.
                    return reply.readTypedObject(VideoFormat.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public AudioFormat getAudioFormat() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getAudioFormat, data, reply, 0);
                    reply.readException();
                    // The same typed read using AudioFormat.CREATOR; the reply must be read as the
                    // same type the Stub wrote.
                    return reply.readTypedObject(AudioFormat.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public NetworkInfo getNetworkInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getNetworkInfo, data, reply, 0);
                    reply.readException();
                    // NetworkInfo here is the protocol package's own type, read with its own
                    // CREATOR.
                    return reply.readTypedObject(NetworkInfo.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int suspend() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_suspend, data, reply, 0);
                    reply.readException();
                    // The status is read inside try, before finally recycles reply, so the
                    // returned value is already a plain int.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int resume() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_resume, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int disconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_disconnect, data, reply, 0);
                    reply.readException();
                    // The disconnect status comes back unchanged; this layer gives no meaning to
                    // nonzero codes.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int pause() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_pause, data, reply, 0);
                    // As with the other control calls, the status is read after readException, so
                    // a remote exception surfaces instead of an int.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public MuxerStats getMuxerStats() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getMuxerStats, data, reply, 0);
                    reply.readException();
                    // MuxerStats is read with its CREATOR, like the other typed results.
                    return reply.readTypedObject(MuxerStats.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void forceIDR() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_forceIDR, data, reply, 0);
                    // Only checks for a reported exception; there is no reply payload.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public HdcpEvent getHdcpStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getHdcpStatus, data, reply, 0);
                    reply.readException();
                    // getHdcpStatus is the last code, 12, and reading with HdcpEvent.CREATOR
                    // matches the Stub's writeTypedObject of the same type.
                    return reply.readTypedObject(HdcpEvent.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
