package com.evranix.server.protocols;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.evranix.server.internal.protocols.ConnectionCache;
import com.evranix.server.internal.protocols.IProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * A communication protocol with remote devices.
 */
public class Protocol implements Parcelable {
    private static final String TAG = "Protocol";
    private IProtocol mProtocol;
    private IBinder mExtensions;
    protected Context mContext;

    private Protocol() {
    }

    /**
     * Create a new Protocol instance.
     *
     * @param protocol The internal service handler for this protocol.
     * @param context  The application context, for internal use.
     */
    public Protocol(IProtocol protocol, Context context) {
        // No extensions binder is passed, so getProtocolExtensions returns null for this instance.
        this(protocol, null, context);
    }

    /**
     * Create a new Protocol instance.
     *
     * @param protocol   The internal service handler for this protocol.
     * @param extensions IBinder with protocol specific commands and events.
     * @param context    The application context, for internal use.
     */
    public Protocol(IProtocol protocol, IBinder extensions, Context context) {
        mProtocol = protocol;
        mExtensions = extensions;
        mContext = context;
    }

    /**
     * @return The name of the protocol.
     */
    public String getName() {
        // A RemoteException is rethrown as an unchecked IllegalStateException, so callers never
        // handle the checked exception. Every service call in this class follows the same rule.
        try {
            return mProtocol.getName();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return The preferred video format for this protocol.
     */
    public VideoFormat getPreferredVideoFormat() {
        try {
            return mProtocol.getPreferredVideoFormat();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Set the preferred video format for this protocol.
     *
     * @param preferredVideoFormat A VideoFormat instance.
     */
    public void setPreferredVideoFormat(VideoFormat preferredVideoFormat) {
        // A null is rejected here, before the service call is made.
        if (preferredVideoFormat == null) {
            throw new IllegalArgumentException("preferredVideoFormat is null");
        }
        try {
            mProtocol.setPreferredVideoFormat(preferredVideoFormat);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return The preferred audio format for this protocol.
     */
    public AudioFormat getPreferredAudioFormat() {
        try {
            return mProtocol.getPreferredAudioFormat();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Set the preferred audio format for this protocol.
     *
     * @param preferredAudioFormat A AudioFormat instance.
     */
    public void setPreferredAudioFormat(AudioFormat preferredAudioFormat) {
        if (preferredAudioFormat == null) {
            throw new IllegalArgumentException("preferredAudioFormat is null");
        }
        try {
            mProtocol.setPreferredAudioFormat(preferredAudioFormat);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Get an IBinder with protocol specific extensions.
     *
     * @return An IBinder, or null if none was given.
     */
    public IBinder getProtocolExtensions() {
        return mExtensions;
    }

    /**
     * Enable or disable the protocol in this device.
     *
     * @param enabled True to enable the protocol.
     */
    public void setEnabled(boolean enabled) {
        try {
            mProtocol.setEnabled(enabled);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return If true, the protocol is enabled.
     */
    public boolean isEnabled() {
        try {
            return mProtocol.isEnabled();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Get a list of active connections for this protocol.
     * @return A list with all active connections.
     */
    public List<Connection> getConnections() {
        List<IBinder> connectionBinders = null;
        try {
            connectionBinders = mProtocol.getConnections();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        // The result holds one Connection per binder, in the order the service returned them.
        List<Connection> connections = new ArrayList<Connection>(connectionBinders.size());
        for (IBinder connectionBinder : connectionBinders) {
            connections.add(getConnection(connectionBinder));
        }
        return connections;
    }

    /**
     * Returns the same object as getService; this accessor is open to subclasses.
     */
    protected IProtocol getProtocol() {
        return mProtocol;
    }

    /**
     * Create or get a cached Connection for a connection binder.
     *
     * @param connectionBinder The IConnection interface from the service.
     * @return A Connection instance.
     */
    private Connection getConnection(IBinder connectionBinder) {
        // mContext is passed so that any newly created Connection receives this protocol's
        // context.
        return ConnectionCache.createAndAddIfNotCached(connectionBinder, mContext);
    }

    /**
     * Get the internal protocol service handler for this protocol.
     */
    IProtocol getService() {
        return mProtocol;
    }

    public static final Parcelable.Creator<Protocol> CREATOR
            = new Parcelable.Creator<Protocol>() {
        public Protocol createFromParcel(Parcel in) {
            return new Protocol(in);
        }

        public Protocol[] newArray(int size) {
            return new Protocol[size];
        }
    };

    /**
     * Only the two binders travel in the parcel. mContext is not carried, so it stays null in an
     * unparcelled instance.
     */
    private Protocol(Parcel in) {
        // asInterface returns the local object when the binder lives in the same process, and a
        // proxy otherwise.
        mProtocol = IProtocol.Stub.asInterface(in.readStrongBinder());
        mExtensions = in.readStrongBinder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // The write order must match the Parcel constructor: protocol binder first, then
        // extensions. A null mExtensions reads back as null.
        out.writeStrongBinder(mProtocol.asBinder());
        out.writeStrongBinder(mExtensions);
    }

}
