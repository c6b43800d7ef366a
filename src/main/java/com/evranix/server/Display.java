/*
 * Keeps the windows shown on one external display as a stack. Any view other than a MirrorView is
 * wrapped in an EvranixContainer and placed through WindowManager as a translucent 400 by 400
 * window at the top-left corner, while a MirrorView is pushed as given. setFocusable changes only
 * the top window, removeView takes out one window, and release pops and removes them all. The
 * IDisplay handle and id come from the constructor and are only handed back.
 */
package com.evranix.server;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evranix.server.internal.IDisplay;
import com.evranix.server.internal.EvranixContainer;

import java.util.Stack;

public class Display {
	
	private final static String TAG = "Display"; 
	
	private IDisplay mDisplay;
	private int mId;
	
	/**
	 * Windows in the order they were added. The top, found by peek, is the one setFocusable acts
	 * on, and release pops it first, so windows go newest first.
	 */
	private Stack<View> mViews;
	
	private Context mContext;
	
	private WindowManager mWindowManager;
	
	private WindowManager.LayoutParams mParams;
	
	/**
	 * Package-private, so Display objects are built inside this package. The window manager is
	 * looked up once from the given context.
	 */
	Display(IDisplay display, Context context, int id) { 
		mDisplay = display;
		mContext = context;
		mId = id;
		mViews = new Stack<View>();
		
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	}
	
	public int getId() {
		return mId;
	}
	
	public void addView(View view, int windowType) {
		if (view != null) {
			
			// A MirrorView goes on the stack as given, with no wrapper and no
			// WindowManager.addView call here.
			if (view instanceof MirrorView) {
				mViews.add(view);
			} else {
				EvranixContainer cont = new EvranixContainer(mContext);
				// Each wrapped view gets a non-focusable, non-touchable 400 by 400 window at 0,0.
				// mParams keeps these params for setAsInternalDisplay.
				WindowManager.LayoutParams lp = createLayoutParams(false, 400, 400, 0, 0, windowType);
				mParams = lp;
				cont.setLayoutParams(lp);
				cont.addView(view);
				addViewInternal(cont);
			}
			
		}
	}

	/**
	 * Same as addView with TYPE_APPLICATION as the window type.
	 */
	public void addView(View view) {
		addView(view, WindowManager.LayoutParams.TYPE_APPLICATION);
	}

	/**
	 * Takes a window on the stack, or a view that addView wrapped in a window, whose window then
	 * goes and is emptied, so the view can be added again. Throws IllegalArgumentException for any
	 * other view, so removing the same view twice fails the second time.
	 */
	public void removeView(View view) {
		// A wrapped view is not on the stack itself, but its EvranixContainer parent is, so the
		// lookup moves to the parent.
		if (view != null && !mViews.contains(view) && mViews.contains(view.getParent())) {
			view = (View) view.getParent();
		}
		if (mViews.contains(view)) {
			mWindowManager.removeView(view);
			mViews.remove(view);
			
			if (view instanceof ViewGroup) {
				((ViewGroup) view).removeAllViews();
			}
		} else {
			throw new IllegalArgumentException("Specified view wasn't added");
		}
	}
	
	public void release() {
		// Pops from the top until the stack is empty, removing each window and detaching the
		// wrapped views the same way removeView does.
		while (!mViews.empty()) {
			View v = mViews.pop();
			Log.d(TAG, "removing " + v);
			mWindowManager.removeView(v);
			
			if (v instanceof ViewGroup) {
				((ViewGroup) v).removeAllViews();
			}
		}
	}
	
	/**
	 * Does nothing when the stack is empty. The window's own params are changed in place and
	 * passed back to WindowManager, so size and position stay as they were.
	 */
	public void setFocusable(boolean focusable) {
		View topView = getTopView();
		
		if (topView != null) {
			ViewGroup.LayoutParams lp = topView.getLayoutParams();
			setFocusabilityInLayoutParams(lp, focusable);
			mWindowManager.updateViewLayout(topView, lp);
		}
	}
	
	/**
	 * Titles the params of the window that addView made last, so a view must be added first.
	 */
	public void setAsInternalDisplay(boolean b) {
		mParams.setTitle(b ? "InternalExtraDisplay" : "SecondarySurfaceView");
	}
	
	private View getTopView() {
		return mViews.isEmpty() ? null : mViews.peek();
	}
	
	/**
	 * focusable true clears both FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE, and false sets both,
	 * so focus and touch change together. Params of any other class throw.
	 */
	private void setFocusabilityInLayoutParams(ViewGroup.LayoutParams params, boolean focusable) {
		if (!(params instanceof WindowManager.LayoutParams)) {
			throw new IllegalArgumentException("Params must be WindowManager.LayoutParams");
		}
		
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) params;
		if (focusable) {
			p.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			p.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		} else {
			p.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			p.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		}
	}

	private WindowManager.LayoutParams createLayoutParams(boolean focusable, int width, int height, 
				int x, int y, int type) {
		
		// Flags start at 0 and are set below by setFocusabilityInLayoutParams. TRANSLUCENT lets
		// the window have transparent pixels.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				type, 
				0, 
				PixelFormat.TRANSLUCENT);

		// With TOP|LEFT gravity, x and y are offsets from the display's top-left corner.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.setTitle("SecondarySurfaceView");

		params.width = width;
		params.height = height;
		params.x = x;
		params.y = y;

		setFocusabilityInLayoutParams(params, focusable);
		
		return params;
	}

	/**
	 * The view must already carry WindowManager.LayoutParams. It is pushed only after
	 * WindowManager.addView returns, so a failing add leaves the stack unchanged.
	 */
	private void addViewInternal(View view) {
		mWindowManager.addView(view, view.getLayoutParams());
		mViews.push(view);
	}
	
	private void hideApplicationViews__hack__() {
		
		for (View v : mViews) {
			if (v instanceof EvranixContainer) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();
				if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
					mWindowManager.removeView(v);
				}
			}
		}
		
	}

	/**
	 * The manager uses this handle's binder as the cache key when the display disconnects.
	 */
	IDisplay getService() {
		return mDisplay;
	}
	
}
