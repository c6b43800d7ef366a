/*
 * Looks up a system service binder by name by reflectively calling the static getService(String)
 * of android.os.ServiceManager, logging the binder returned.
 */
package com.evranix.util;

import android.os.IBinder;
import android.util.Log;

public class ServiceManager {

	public static IBinder getService(String name) {
		IBinder binder = Reflection.invokeInAccesibleMethodInHiddenClass(
				"android.os.ServiceManager",
				"getService",
				new Class[] { String.class },
				name);
		Log.d("ServiceManager", "got " + binder + " for requested service: " + name);
		return binder;
	}
}
