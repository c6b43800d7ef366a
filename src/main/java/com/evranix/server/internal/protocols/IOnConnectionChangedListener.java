/*
 * Delivers ten kinds of change notice for a connection across processes, each carrying a single
 * Parcelable: video, audio, source video and network parameters, frame drops, display and audio
 * status, protection and HDCP events, and stream status. The receiving side subclasses Stub and
 * implements the ten handlers. The sending side gets the interface from asInterface and calls
 * them. Each Proxy method writes the token and one typed object under its own transaction code.
 * onTransact checks the token, rebuilds the object with the matching CREATOR and calls the
 * handler. Both processes must share DESCRIPTOR, the code order and each Parcelable's byte layout.
 */
package com.evranix.server.internal.protocols;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.AudioStatus;
import com.evranix.server.protocols.DisplayStatus;
import com.evranix.server.protocols.FrameDropInfo;
import com.evranix.server.protocols.HdcpEvent;
import com.evranix.server.protocols.NetworkInfo;
import com.evranix.server.protocols.ProtectionEvent;
import com.evranix.server.protocols.SourceVideoFormat;
import com.evranix.server.protocols.StreamEvent;
import com.evranix.server.protocols.VideoFormat;

/**
 * Told by a connection of each change to its parameters and state.
 */
public interface IOnConnectionChangedListener extends IInterface {
    /**
     * Every handler takes exactly one Parcelable. A null argument is allowed and arrives as null,
     * because the typed-object framing records whether an object is present.
     */
    public void onVideoParametersChanged(VideoFormat format) throws RemoteException;

    public void onAudioParametersChanged(AudioFormat format) throws RemoteException;

    public void onConnectionParametersChanged(NetworkInfo info) throws RemoteException;

    public void onSourceVideoParametersChanged(SourceVideoFormat format) throws RemoteException;

    public void onFrameDrop(FrameDropInfo info) throws RemoteException;

    public void onDisplayStatusChanged(DisplayStatus status) throws RemoteException;

    public void onProtectionEvent(ProtectionEvent status) throws RemoteException;

    public void onAudioStatusChanged(AudioStatus status) throws RemoteException;

    public void onHdcpEvent(HdcpEvent status) throws RemoteException;

    public void onStreamStatusChanged(StreamEvent status) throws RemoteException;

    /**
     * The receiving end: a subclass supplies the ten handlers, and onTransact turns each incoming
     * transaction into a call to one of them on a Binder thread.
     */
    public abstract static class Stub extends Binder implements IOnConnectionChangedListener {
        /**
         * The interface's full class name, the same in the calling and the serving process; it is
         * also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.evranix.server.internal.protocols.IOnConnectionChangedListener";
        /**
         * Codes are FIRST_CALL_TRANSACTION (1) plus the method's index. For example, onHdcpEvent
         * is 1 + 8 = 9 and onStreamStatusChanged is 10. Adding a method anywhere but the end
         * shifts the codes after it and breaks callers built with the old numbering.
         */
        static final int TRANSACTION_onVideoParametersChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_onAudioParametersChanged = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onConnectionParametersChanged = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onSourceVideoParametersChanged = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onFrameDrop = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_onDisplayStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_onProtectionEvent = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_onAudioStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_onHdcpEvent = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_onStreamStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOnConnectionChangedListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // In the listener's own process this returns the Stub, so notices become direct calls.
            // The handler then gets the very object the sender passed, not a parceled copy, and
            // changes either side makes to it are shared.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IOnConnectionChangedListener) {
                return (IOnConnectionChangedListener) iin;
            }

            // Across processes every call goes through the Proxy, and each argument is serialized
            // on every call.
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
                case TRANSACTION_onVideoParametersChanged: {
                    // enforceInterface throws SecurityException if the token written by the sender
                    // does not equal DESCRIPTOR. In that case the handler is not called and no
                    // object is read.
                    data.enforceInterface(DESCRIPTOR);
                    // readTypedObject first reads a presence int. A 0 gives null without touching
                    // the CREATOR; any other value makes VideoFormat.CREATOR build the object from
                    // the bytes that follow. That CREATOR must read exactly what the sender's
                    // writeToParcel wrote, or every later field is misread.
                    onVideoParametersChanged(data.readTypedObject(VideoFormat.CREATOR));
                    // The marker is written only after the handler returns. An exception from the
                    // handler skips it and leaves onTransact, and the Binder framework can then
                    // report it to the sender.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAudioParametersChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    onAudioParametersChanged(data.readTypedObject(AudioFormat.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onConnectionParametersChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    onConnectionParametersChanged(data.readTypedObject(NetworkInfo.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSourceVideoParametersChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    onSourceVideoParametersChanged(data.readTypedObject(SourceVideoFormat.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onFrameDrop: {
                    data.enforceInterface(DESCRIPTOR);
                    // FrameDropInfo is rebuilt with its own CREATOR in the same way. The type read
                    // here must be the one the Proxy wrote for code 5, or the bytes are parsed as
                    // the wrong class.
                    onFrameDrop(data.readTypedObject(FrameDropInfo.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDisplayStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    onDisplayStatusChanged(data.readTypedObject(DisplayStatus.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProtectionEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    onProtectionEvent(data.readTypedObject(ProtectionEvent.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAudioStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    onAudioStatusChanged(data.readTypedObject(AudioStatus.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onHdcpEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    onHdcpEvent(data.readTypedObject(HdcpEvent.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onStreamStatusChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    onStreamStatusChanged(data.readTypedObject(StreamEvent.CREATOR));
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not matched above, including unknown values and framework requests such as
            // dump, fall through to Binder's default handling, which answers false for unknown
            // codes.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The sending end: each method packs one change notice and delivers it to the remote
         * listener's binder.
         */
        private static class Proxy implements IOnConnectionChangedListener {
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
            public void onVideoParametersChanged(VideoFormat format) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedObject writes 0 for a null format. Otherwise it writes 1 followed
                    // by the object's writeToParcel output with flags 0, which is the layout
                    // readTypedObject expects on the other side.
                    data.writeTypedObject(format, 0);
                    // Flag 0 makes the notice a two-way call: the reporting thread blocks until
                    // the listener's handler returns. A slow or stuck listener therefore stalls
                    // the sender for all ten methods alike.
                    mRemote.transact(TRANSACTION_onVideoParametersChanged, data, reply, 0);
                    // No result follows in the reply, since every handler returns void.
                    // readException only rethrows here an exception the listener's side recorded,
                    // and otherwise returns normally.
                    reply.readException();
                } finally {
                    // Recycling both parcels in finally returns them to the pool even when
                    // transact fails, for example with DeadObjectException after the listener's
                    // process has died.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAudioParametersChanged(AudioFormat format) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(format, 0);
                    mRemote.transact(TRANSACTION_onAudioParametersChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnectionParametersChanged(NetworkInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(info, 0);
                    mRemote.transact(TRANSACTION_onConnectionParametersChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onSourceVideoParametersChanged(SourceVideoFormat format) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(format, 0);
                    mRemote.transact(TRANSACTION_onSourceVideoParametersChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onFrameDrop(FrameDropInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(info, 0);
                    // A frame-drop notice travels under code 5. Like the other nine, it is
                    // delivered synchronously and one object per call, with no batching of several
                    // drops.
                    mRemote.transact(TRANSACTION_onFrameDrop, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDisplayStatusChanged(DisplayStatus status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(status, 0);
                    mRemote.transact(TRANSACTION_onDisplayStatusChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProtectionEvent(ProtectionEvent status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(status, 0);
                    mRemote.transact(TRANSACTION_onProtectionEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onAudioStatusChanged(AudioStatus status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(status, 0);
                    mRemote.transact(TRANSACTION_onAudioStatusChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onHdcpEvent(HdcpEvent status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeTypedObject(status, 0);
                    // HdcpEvent and ProtectionEvent are separate types with separate codes, 9 and
                    // 7. A listener only receives each through its own handler, never through the
                    // other.
                    mRemote.transact(TRANSACTION_onHdcpEvent, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStreamStatusChanged(StreamEvent status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // StreamEvent uses the same presence-flag framing as the other payloads, so
                    // its CREATOR in the listener's process must match the writeToParcel layout
                    // used here.
                    data.writeTypedObject(status, 0);
                    mRemote.transact(TRANSACTION_onStreamStatusChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
