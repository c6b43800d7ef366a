/*
 * Stand-in for the external display system service: an external display is a device, which is not
 * rebuilt here. This plain in-process replacement registers under Services.SERVICE_EXTERNAL_DISPLAY,
 * keeps the displays its caller connects, and tells the registered callbacks of each connect and
 * disconnect. Nothing is shown anywhere.
 */
package com.evranix.stubs;

import android.os.IBinder;
import android.os.RemoteException;

import com.evranix.server.Services;
import com.evranix.server.internal.IDisplay;
import com.evranix.server.internal.IExternalDisplayCallback;
import com.evranix.server.internal.IExternalDisplayManager;

import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExternalDisplayService extends IExternalDisplayManager.Stub {

    private final List<IExternalDisplayCallback> mCallbacks = new ArrayList<IExternalDisplayCallback>();
    private final Map<Integer, IBinder> mDisplays = new LinkedHashMap<Integer, IBinder>();
    /** Displays are numbered from 0; each display's binder answers its own id. */
    private int mNextId;

    /** Registers the service with the platform. */
    public ExternalDisplayService() {
        ShadowServiceManager.addBinderService(Services.SERVICE_EXTERNAL_DISPLAY, IExternalDisplayManager.class, this);
    }

    /** Connects a new display and tells every callback; returns its id. */
    public int connectDisplay() throws RemoteException {
        final int id = mNextId++;
        IBinder display = new IDisplay.Stub() {
            @Override
            public int getId() {
                return id;
            }
        };
        mDisplays.put(id, display);
        for (IExternalDisplayCallback callback : mCallbacks) {
            callback.onDisplayConnected(display);
        }
        return id;
    }

    /** Disconnects the display with this id and tells every callback. */
    public void disconnectDisplay(int id) throws RemoteException {
        if (mDisplays.remove(id) == null) {
            throw new IllegalArgumentException("No display " + id);
        }
        for (IExternalDisplayCallback callback : mCallbacks) {
            callback.onDisplayDisconnected(id);
        }
    }

    @Override
    public void addCallback(IExternalDisplayCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public List<IBinder> getExternalDisplays() {
        return new ArrayList<IBinder>(mDisplays.values());
    }

    @Override
    public boolean hasExternalDisplays() {
        return !mDisplays.isEmpty();
    }
}
