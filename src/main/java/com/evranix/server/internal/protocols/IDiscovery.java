/*
 * Binder glue for the discovery interface. Stub is the service-side base: it registers its
 * descriptor and answers only the interface-query transaction, passing every other code to Binder.
 * asInterface returns the local object when the binder lives in this process, and otherwise wraps
 * it in a Proxy that holds the remote binder.
 */
package com.evranix.server.internal.protocols;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Discovery protocol internal interface
 */
public interface IDiscovery extends IInterface {
    public abstract static class Stub extends Binder implements IDiscovery {
        private static final String DESCRIPTOR = "com.evranix.server.internal.protocols.IDiscovery";

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so in-process
            // callers of asInterface skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }
        
        public static IDiscovery asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A null or foreign result means the binder is remote, so it is wrapped in a Proxy.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDiscovery) {
                return (IDiscovery) iin;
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
                    // Callers compare this descriptor string to check which interface a binder
                    // implements.
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements IDiscovery {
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
