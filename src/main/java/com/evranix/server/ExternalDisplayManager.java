/*
 * Gives one shared entry point to the external display service registered in ServiceManager, and
 * turns each display binder the service reports into a Display. getInstance binds at once and
 * throws if the service is missing, while getInstanceAsync keeps retrying on the main looper until
 * it appears; both create the instance under sInstanceSync. The constructor registers a binder
 * callback whose connect and disconnect events update a static cache of weak references keyed by
 * binder. These events are then posted to the main-thread handler H, which releases windows and
 * informs listeners. getExternalDisplays reuses cached Display objects, which lets
 * setPrimaryDisplay compare displays by identity.
 */
package com.evranix.server;

import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.evranix.server.internal.IDisplay;
import com.evranix.server.internal.IExternalDisplayCallback;
import com.evranix.server.internal.IExternalDisplayManager;
import com.evranix.util.ServiceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExternalDisplayManager {

	private final static String TAG = "ExternalDisplayManager";
	
	private IExternalDisplayManager mService;
	
	/**
	 * One callback object per manager, registered with the service in the constructor.
	 */
	private InternalExternalDisplayCallback mInternalExternalDisplayCallback
			= new InternalExternalDisplayCallback();
	
	private Context mContext;
	private boolean mMultipleExternalDisplaysSupportEnabled;
	
	/**
	 * Stays null until the first listener is added. Copy-on-write lets H iterate while listeners
	 * are added or removed.
	 */
	private CopyOnWriteArrayList<OnDisplayConnectionChangedListener> mOnDisplayConnectionChangedListeners;
	
	private Display mFDisplay;
	private WeakReference<Display> mPrimaryDisplay;
	
	/**
	 * Bound to the context's main looper, so listener calls run on that thread rather than on the
	 * binder thread that delivers service events.
	 */
	private H mH;
	
	private final static int MSG_DISPLAY_CONNECTION_CHANGED 	= 0;


	/**
	 * Guards creation of sInstance on both the getInstance path and the asynchronous binding path.
	 */
	final static Object sInstanceSync = new Object();
	private static ExternalDisplayManager sInstance = null;

	private static BoundCallback mBoundCallback;

	/**
	 * If registering the callback fails, the RemoteException becomes an IllegalStateException and
	 * no instance is assigned.
	 */
	private ExternalDisplayManager(IExternalDisplayManager service, Context context) {
		mService = service;
		mContext = context;
		
		mH = new H(context.getMainLooper());
		
		try {
			service.addCallback(mInternalExternalDisplayCallback);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns at once. Binding runs on the main looper, and the callback gets the instance there
	 * once the service exists.
	 */
	public static void getInstanceAsync(BoundCallback callback, Context context) {
		BindingHandler h = new BindingHandler(context.getMainLooper(), callback, context);
		h.sendEmptyMessage(0);
	}
	
	/**
	 * Returns whether instance is already bound to service or not.
	 */
	public static boolean isBoundToService() {
		return sInstance != null;
	}
	
	/**
	 * Creates the instance on the first call. Later calls return it whatever context they pass, so
	 * the first caller's context is the one kept.
	 */
	public static ExternalDisplayManager getInstance(Context context) {
		synchronized (sInstanceSync) {
			if (sInstance == null) {
				// Throws HooksException when the service is not registered yet, instead of waiting
				// as getInstanceAsync does.
				IBinder service = ServiceManager.getService(Services.SERVICE_EXTERNAL_DISPLAY);
				if (service == null) {
					throw new HooksException("Unable to get service: " + Services.SERVICE_EXTERNAL_DISPLAY);
				}
				
				IExternalDisplayManager esm = IExternalDisplayManager.Stub.asInterface(service);
				sInstance = new ExternalDisplayManager(esm, context);
			}
			
			return sInstance;
		}
	}

	/**
	 * Takes the first display in the order the service lists them, or null when there are none.
	 */
	public Display getExternalDisplay() {
		List<Display> es = getExternalDisplays();
		return es.size() > 0 ? es.get(0) : null;
	}
	
	/**
	 * The same listener can be added twice, and then it gets each event once per add.
	 */
	public void addOnDisplayConnectionChangedListener(OnDisplayConnectionChangedListener callback) {
		if (mOnDisplayConnectionChangedListeners == null) {
			mOnDisplayConnectionChangedListeners = new CopyOnWriteArrayList<OnDisplayConnectionChangedListener>();
		}
		mOnDisplayConnectionChangedListeners.add(callback);
	}
	
	public void removeOnDisplayConnectionChangedListener(OnDisplayConnectionChangedListener callback) {
		if (mOnDisplayConnectionChangedListeners == null) {
			return;
		}

		mOnDisplayConnectionChangedListeners.remove(callback);
	}
	
	public void setMultipleExternalDisplaysSupportEnabled(boolean enable) {
		mMultipleExternalDisplaysSupportEnabled = enable;
	}
	
	/**
	 * Asks the service on every call. Binders whose Display is still cached give back that object;
	 * others get a new one. A RemoteException becomes an IllegalStateException.
	 */
	public List<Display> getExternalDisplays() {
		List<IBinder> services = null;
		try {
			services = mService.getExternalDisplays();
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
		
		List<Display> displays = new ArrayList<Display>();
		
		for (IBinder o : services) {
			Display d = DisplayCache.createAndAddIfNotCached(o, mContext);
			displays.add(d);
		}
		
		return displays;
	}
	
	/**
	 * On a RemoteException, throwEvranixException throws, so the false default is never returned
	 * after a failure.
	 */
	public boolean hasExternalDisplays() {
		boolean b = false;
		
		try {
			b = mService.hasExternalDisplays();
		} catch (RemoteException e) {
			throwEvranixException(e);
		}
		
		return b;
	}
	
	/**
	 * Makes the top window of the given display focusable and touchable, and the top windows of
	 * all other current displays not. It compares by identity, so a Display that is not among the
	 * cached ones matches nothing: every display is made unfocusable and mPrimaryDisplay is left
	 * unchanged.
	 */
	public void setPrimaryDisplay(Display primaryDisplay) {
		List<Display> displays = getExternalDisplays();
		for (Display d : displays) {
			if (primaryDisplay == d) {
				d.setFocusable(true);
				
				// Held weakly, so this field does not keep the Display alive.
				mPrimaryDisplay = new WeakReference<Display>(primaryDisplay);
			} else {
				d.setFocusable(false);
			}
		}
	}

	private void throwEvranixException(RemoteException e) {
		String msg = String.format("Error, service %s is dead", IExternalDisplayManager.class);
		throw new IllegalStateException(msg, e);
	}
	
	/**
	 * Runs on the main thread through H. With no listener list, or an empty one, nothing happens.
	 */
	private void sendOnDisplayConnected(Display display) {
		if (mOnDisplayConnectionChangedListeners != null && mOnDisplayConnectionChangedListeners.size() > 0) {
			for (OnDisplayConnectionChangedListener c : mOnDisplayConnectionChangedListeners) {
				c.onDisplayConnected(display);
			}
		}
	}
	
	private void sendOnDisplayDisconnected(int displayId) {
		if (mOnDisplayConnectionChangedListeners != null && mOnDisplayConnectionChangedListeners.size() > 0) {
			for (OnDisplayConnectionChangedListener c : mOnDisplayConnectionChangedListeners) {
				c.onDisplayDisconnected(displayId);
			}
		}
	}
	
	/**
	 * Runs on binder threads. It only updates the cache there and posts the rest to H.
	 */
	private class InternalExternalDisplayCallback extends IExternalDisplayCallback.Stub {
		
		/**
		 * Always builds a new Display for the binder and replaces any cached one; createAndAdd
		 * logs an error when the binder was already cached.
		 */
		public void onDisplayConnected(IBinder displayBinder) throws RemoteException {
			Display d = DisplayCache.createAndAdd(displayBinder, mContext);
			
			Log.d("dbg", "connection event, display: " + d);
			mH.obtainMessage(MSG_DISPLAY_CONNECTION_CHANGED, 1, 0, d).sendToTarget();
		}
		
		/**
		 * Runs on a binder thread; the cache entry goes here, and the windows are released on the
		 * main thread before listeners get only the id, since the Display object is dropped.
		 */
		public void onDisplayDisconnected(int id) throws RemoteException {
			Display d = DisplayCache.get(id);
			if (d != null) {
				DisplayCache.remove(d.getService().asBinder());
			}
			
			// d is null when no live cached Display had this id, and then only the listeners are
			// told.
			mH.obtainMessage(MSG_DISPLAY_CONNECTION_CHANGED, 0, id, d).sendToTarget();
		}
		
	}
	
	private class H extends Handler {

		public H(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DISPLAY_CONNECTION_CHANGED:
				// arg1 is 1 for connect with the Display in obj, 0 for disconnect with the id in
				// arg2 and the Display whose windows go, if it was known, in obj.
				if (msg.arg1 == 1) {
					sendOnDisplayConnected((Display) msg.obj);
				} else {
					if (msg.obj != null) {
						((Display) msg.obj).release();
					}
					sendOnDisplayDisconnected(msg.arg2);
				}
				break;
			}
		}
		
	}
	
	public interface BoundCallback {
		
		/** Callback on bind */
		void bound(ExternalDisplayManager instance);
	}
	
	/**
	 * Polls the service registry on the main looper. Each message checks once and, while the
	 * service is missing, schedules the next check 650 ms later.
	 */
	private static class BindingHandler extends Handler {
		
		private BoundCallback mCallback;
		private Context mContext;
		
		public BindingHandler(Looper looper, BoundCallback cb, Context context) {
			super(looper);
			mContext = context;
			mCallback = cb;
		}
		
		@Override
		public void handleMessage(Message msg) {
			IBinder s = ServiceManager.getService(Services.SERVICE_EXTERNAL_DISPLAY);
			if (s == null) {
				sendEmptyMessageDelayed(0, 650);
				Log.i(TAG, "Waiting for service " + Services.SERVICE_EXTERNAL_DISPLAY);
			} else {
				Log.i(TAG, "Bound to service");
				// Keeps any instance already created, so only one service callback is registered.
				synchronized (sInstanceSync) {
					if (sInstance == null) {
						IExternalDisplayManager esm = IExternalDisplayManager.Stub.asInterface(s);
						sInstance = new ExternalDisplayManager(esm, mContext);
					}
				}
				
				// Called on the main looper with the shared instance.
				mCallback.bound(sInstance);
			}
		}
		
	}
	
	public interface OnDisplayConnectionChangedListener {
		/** Called on display connect */
		void onDisplayConnected(Display display);
		
		/** Called on display disconnect */
		void onDisplayDisconnected(int id);
	}
	
	/**
	 * Maps each display binder to a weak reference, so a cached Display can be collected once
	 * nothing else holds it. Every public access takes mLock, because binder threads and callers
	 * both use the map.
	 */
	private static class DisplayCache {
		
		private static HashMap<IBinder, WeakReference<Display>> mDisplays = new HashMap<IBinder, WeakReference<Display>>();
		private static Object mLock = new Object();
		
		public static Display createAndAddIfNotCached(IBinder displayBinder, Context context) {
			synchronized (mLock) {
				Display display = getLocked(displayBinder);
				if (display == null) {
					display = createAndAdd(displayBinder, context);
				}
				
				return display;
			}
		}
		
		/**
		 * Builds a new Display, asking the service for its id over binder while holding the lock,
		 * and overwrites any earlier entry for that binder.
		 */
		public static Display createAndAdd(IBinder displayBinder, Context context) {
			synchronized (mLock) {
				Display display;
				
				if (mDisplays.containsKey(displayBinder)) {
					Log.e(TAG, "error, display is already in cache");
				}
				
				IDisplay idisplay = IDisplay.Stub.asInterface(displayBinder);
				try {
					display = new Display(idisplay, context, idisplay.getId());
				} catch (RemoteException e) {
					throw new IllegalStateException(e);
				}
				
				WeakReference<Display> ref = new WeakReference<Display>(display);
				mDisplays.put(displayBinder, ref);
				return display;
			}
		}
		
		public static void remove(IBinder displayBinder) {
			synchronized (mLock) {
				mDisplays.remove(displayBinder);
			}
		}
		
		/**
		 * Searches the map by id, skipping entries whose Display was collected.
		 */
		public static Display get(int id) {
			synchronized (mLock) {
				for (WeakReference<Display> ref : mDisplays.values()) {
					Display d = ref.get();
					if (d != null && d.getId() == id) {
						return d;
					}
				}
				
				return null;
			}
		}
		
		public static Display get(IBinder displayBinder) {
			synchronized (mLock) {
				return getLocked(displayBinder);
			}
		}

		/**
		 * The caller must hold mLock. A binder with no entry gives null, and so does one whose
		 * Display was collected; that entry stays until createAndAdd overwrites it.
		 */
		private static Display getLocked(IBinder binder) {
			WeakReference<Display> ref = mDisplays.get(binder);
			Display d = null;
			if (ref == null) {
				mDisplays.remove(binder);
			} else {
				d = ref.get();
			}
			
			return d;
		}
		
	}
	
}
