package com.evranix.server.protocols;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.evranix.server.internal.protocols.ConnectionCache;
import com.evranix.server.internal.protocols.IConnectivityManager;
import com.evranix.server.internal.protocols.IProtocol;
import com.evranix.server.internal.protocols.IWfd;
import com.evranix.server.protocols.wfd.Wfd;
import com.evranix.util.ServiceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Manage server side protocols and connections
 */
public class ConnectivityManager {
    private static final String TAG = "ConnectivityManager";
    
    /** Wireless Display Protocol name */
    public static final String PROTOCOL_WFD = "com.evranix.protocols.wfd";
    
    /** Discovery Protocol name */
    public static final String PROTOCOL_EVRANIX_DISCOVERY = "com.evranix.protocols.discovery";
    
    /** Wivu Protocol name */
    public static final String PROTOCOL_WIVU = "com.evranix.protocols.wivu";
    
    /**
     * Broadcast Action: WFD connection state.
     * <p>The intent will have the following extra value:
     * <ul><li>{@link #EXTRA_WFD_CONNECTED_STATE} - The current state of connection</li></ul>
     */
    public static final String ACTION_WFD_CONNECTED
            = "com.evranix.action.WFD_CONNECTED";
    
    /** The lookup key for the connection state extra of
     * {@link #ACTION_WFD_CONNECTED}
     */
    public static final String EXTRA_WFD_CONNECTED_STATE =
            "state";
    
    /**
     * Guards sInstance in getInstance.
     */
    static final Object sInstanceSync = new Object();
    private static ConnectivityManager sInstance;
    
    private IConnectivityManager mService;
    private Context mContext;
    /**
     * Weak references let protocol wrappers that nobody else holds be collected.
     * getProtocolFromCache drops any collected entries.
     */
    private List<WeakReference<Protocol>> mProtocolsCache;

    private ConnectivityManager(IConnectivityManager service, Context context) {
        mService = service;
        mContext = context;
        mProtocolsCache = new ArrayList<WeakReference<Protocol>>();
    }
    
    /**
     * Get an instance of the ConnectivityManager which gives access to
     * protocols.
     * 
     * @param context Application context of the calling process
     * @return the instance; else null if service is not running
     */
    public static ConnectivityManager getInstance(Context context) {
        // Looks the service up on every call and replaces sInstance with a new manager, whose
        // protocol cache starts empty. A missing service sets sInstance back to null.
        synchronized (sInstanceSync) {
            IBinder binder = ServiceManager.getService(IConnectivityManager.class.getName());
            if (binder == null) {
                Log.e(TAG, "Unable to get service: " + IConnectivityManager.class.getName());
                sInstance = null;
            } else {
                IConnectivityManager service = IConnectivityManager.Stub.asInterface(binder);
                sInstance = new ConnectivityManager(service, context);
            }
            return sInstance;
        }
    }
    
    /**
     * Get the protocol object for the given protocol name
     * 
     * @param protocolName Name of the protocol implementation
     * @return the protocol object if found; else null
     */
    public Protocol getProtocol(String protocolName) {
        // Fetches every registered protocol over binder and compares names with case-sensitive
        // equals. An unknown name yields null.
        List<Protocol> protocols = getProtocols();
        for (Protocol protocol : protocols) {
            if (protocol.getName().equals(protocolName)) {
                return protocol;
            }
        }
        return null;
    }
    
    /**
     * Get a list of protocol objects that are currently enabled.
     * 
     * @return list of enabled protocols
     */
    public List<Protocol> getEnabledProtocols() {
        List<Protocol> protocols = new ArrayList<Protocol>();

        try {
            List<IBinder> protocolBinders = mService.getEnabledProtocols();
            for (IBinder protocolBinder : protocolBinders) {
                // Reusing the cached wrapper keeps one Protocol object per remote binder within
                // this manager, so repeated calls hand back the same instance.
                Protocol protocol = getProtocolFromCache(protocolBinder);
                if (protocol == null) {
                    protocol = createProtocol(protocolBinder, mContext);
                    WeakReference<Protocol> protocolRef = 
                        new WeakReference<Protocol>(protocol);
                    mProtocolsCache.add(protocolRef);
                }
                protocols.add(protocol);
            }
            return protocols;
        } catch (RemoteException ex) {
            // The system server has already died.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Get a list of protocols that are registered. Includes both enabled and
     * disabled protocols
     * 
     * @return list of registered protocols
     */
    public List<Protocol> getProtocols() {
        List<Protocol> protocols = new ArrayList<Protocol>();
        try {
            List<IBinder> protocolBinders = mService.getProtocols();
            for (IBinder protocolBinder : protocolBinders) {
                // Same caching as getEnabledProtocols; both methods share mProtocolsCache.
                Protocol protocol = getProtocolFromCache(protocolBinder);
                if (protocol == null) {
                    protocol = createProtocol(protocolBinder, mContext);    
                    WeakReference<Protocol> protocolRef = 
                        new WeakReference<Protocol>(protocol);
                    mProtocolsCache.add(protocolRef);
                }
                protocols.add(protocol);
            }
            return protocols;
        } catch (RemoteException ex) {
            // The system server has already died.
            throw new IllegalStateException(ex);  
        }
    }
    
    /**
     * Get a list of active connections across all enabled protocols.
     * 
     * @return list of active connections
     */
    public List<Connection> getConnections() {
        List<IBinder> connectionBinders = null;
        try {
            connectionBinders = mService.getConnections();
        } catch (RemoteException e) {
            // The system server has already died.
            throw new IllegalStateException(e);
        }
        // No null check is made; the service must return a list, possibly empty, which gives an
        // empty result.
        List<Connection> connections = new ArrayList<Connection>(connectionBinders.size());
        
        for (IBinder connectionBinder : connectionBinders) {
            // ConnectionCache is static, so Connections are shared by every manager in the
            // process, and the same binder always maps to the same live Connection.
            Connection connection = ConnectionCache.createAndAddIfNotCached(connectionBinder,
                    mContext);
            connections.add(connection);
        }
        return connections;
    }
    
    /**
     * Create a new protocol instance specific to the given protocol service binder. If the
     * protocol extensions implement IWfd, then a specialized Wfd protocol object is returned.
     * @param protocolBinder the protocol binder
     * @param context the application context of the process which will use the protocol
     * @return a new <code>Protocol</code> protocol object which wraps the remote protocol object.
     */
    static Protocol createProtocol(IBinder protocolBinder, Context context) {
        try {
            Protocol protocol = null;
            
            IProtocol protocolService = IProtocol.Stub.asInterface(protocolBinder);
            // A remote call. A null result means no extensions, which gives a plain Protocol
            // below.
            IBinder protocolExtensionsBinder = protocolService.getProtocolExtensions();
            if (protocolExtensionsBinder != null) {
                Log.d("dbg", "protocolExtensionsBinder is "
                        + protocolExtensionsBinder.getInterfaceDescriptor());
                // Create a specialized protocol object whose extensions can be used
                if (protocolExtensionsBinder.getInterfaceDescriptor()
                        .equals(IWfd.class.getName())) {
                    // The match relies on the extension binder reporting IWfd's fully qualified
                    // class name as its descriptor. Any other extension falls back to a plain
                    // Protocol.
                    IWfd protocolExtensionsService = IWfd.Stub
                            .asInterface(protocolExtensionsBinder);
    
                    protocol = new Wfd(protocolService,  protocolExtensionsService, context);
                }
            }  else {
                Log.d("dbg", "protocolExtensionsBinder is null");
            }
            // If we couldn't create a special protocol object, we'll return a default one.
            if (protocol == null) {
                protocol = new Protocol(protocolService, context);
            }
            return protocol;
        } catch (RemoteException ex) {
            // The system server has already died.
            throw new IllegalStateException(ex);
        }
    }

    private Protocol getProtocolFromCache(IBinder protocolBinder) {
        // A linear scan that compares binders, not names.
        for (Iterator<WeakReference<Protocol>> it = mProtocolsCache.iterator(); it.hasNext();) {
            Protocol protocol = it.next().get();
            if (protocol == null) {
                it.remove();
                continue;
            }
            if (protocol.getService().asBinder().equals(protocolBinder)) {
                return protocol;
            }
        }
        return null;
    }
}
