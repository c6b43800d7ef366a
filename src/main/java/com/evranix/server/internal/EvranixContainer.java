package com.evranix.server.internal;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The window that Display.addView wraps each view in before handing it to the window manager.
 */
public class EvranixContainer extends FrameLayout {

	/**
	 * Takes only a Context; children are added through FrameLayout's own methods.
	 */
	public EvranixContainer(Context context) {
		super(context);
	}
}
