package com.evranix.server.internal.protocols;

import android.content.Context;
import android.os.IBinder;

import com.evranix.server.protocols.Connection;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Maintain a cache of IConnection objects to avoid creating multiple connection
 * objects with the same underlying remote object.
 */
public class ConnectionCache {
    /**
     * Keys are the remote binders. Values are weak, so a cached Connection can be collected once
     * no caller holds it, and its entry is dropped on the next lookup of that binder.
     */
    private static HashMap<IBinder, WeakReference<Connection>> mConnections;
    /**
     * Guards every read and write of mConnections, since the HashMap itself is not synchronized.
     */
    private static Object mLock = new Object();
    
    static {
        mConnections = new HashMap<IBinder, WeakReference<Connection>>();
    }
    
    /**
     * Create and add a new connection to the cache if it has not yet been cached
     */
    public static Connection createAndAddIfNotCached(IBinder connectionBinder, Context context) {
        synchronized (mLock) {
            // getLocked removes a stale entry first, so createAndAdd below does not throw for a
            // binder whose Connection was already collected.
            Connection connection = getLocked(connectionBinder);
            
            if (connection == null) {
                connection = createAndAdd(connectionBinder, context);
            }
            return connection;
        }
    }

    /**
     * Create a new connection and add it to the cache. This method throws if
     * there is already a connection with the same binder in the cache.
     */
    public static Connection createAndAdd(IBinder connectionBinder, Context context) {
        IConnection connectionService;
        Connection connection;
        WeakReference<Connection> connectionRef;
        synchronized (mLock) {
            // Only the key is checked, so a stale entry still in the map also makes this throw.
            // Look up first, as createAndAddIfNotCached does.
            if (mConnections.containsKey(connectionBinder)) {
                throw new IllegalArgumentException("Connection is already in cache");
            }
            
            connectionService = IConnection.Stub.asInterface(connectionBinder);
            connection = new Connection(connectionService, context);
            connectionRef = new WeakReference<Connection>(connection);
            mConnections.put(connectionBinder, connectionRef);
        }
        
        return connection;
    }

    /**
     * Get the connection corresponding to the given binder
     * @param connectionBinder the connection binder
     * @return the connection or null if there is no corresponding connection
     */
    public static Connection get(IBinder connectionBinder) {
        synchronized (mLock) {
            return getLocked(connectionBinder);
        }
    }
    
    private static Connection getLocked(IBinder connectionBinder) {
        Connection connection = null;
        WeakReference<Connection> connectionRef = mConnections.get(connectionBinder);
        if (connectionRef != null) {
            connection = connectionRef.get();
        }
        // Drop entries whose connection has been garbage collected
        if (connection == null) {
            mConnections.remove(connectionBinder);
        }
        return connection;
    }
}
