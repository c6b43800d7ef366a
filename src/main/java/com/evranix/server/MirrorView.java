package com.evranix.server;

import android.content.Context;
import android.view.View;

/**
 * A view that mirrors content onto an external display. Display.addView only records it on the
 * window stack; it is never handed to the window manager there.
 */
public class MirrorView extends View {

	/**
	 * Takes only a Context, which is passed straight to View.
	 */
	public MirrorView(Context context) {
		super(context);
	}
}
