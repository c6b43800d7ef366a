/*
 * Drives ExternalDisplayManager and Display on Robolectric's main looper against an
 * ExternalDisplayService created inside each test. The tests check binding, the display list,
 * connection listeners, input flags and per-display windows. Windows are read back from the shadow
 * window manager's view list in the order they were added. Main-thread work posted by the manager
 * runs only when a test idles the main looper. getInstance throws until a service exists, while
 * getInstanceAsync waits for one.
 */
package com.evranix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evranix.server.internal.EvranixContainer;
import com.evranix.stubs.ExternalDisplayService;
import com.evranix.util.Reflection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 12 and 13: external displays through ExternalDisplayManager, and windows on a Display,
 * against the stand-in display service.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalDisplayTest {

    private Application mApp;
    private WindowManager mWindowManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mWindowManager = (WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE);
        // The shared instance outlives a test; each test starts unbound.
        Reflection.setInAccessibleField(ExternalDisplayManager.class, null, "sInstance", null);
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock forward, so anything
     * posted with a delay stays queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow keeps every view added through the application's WindowManager, which is where
     * Display's windows end up, in add order.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(mWindowManager)).getViews();
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    @Test
    public void bindsNowOrOnceTheServiceIsThere() {
        try {
            // No service exists yet, so the synchronous lookup must throw rather than return an
            // unbound manager.
            ExternalDisplayManager.getInstance(mApp);
            fail();
        } catch (HooksException expected) {
        }
        assertFalse(ExternalDisplayManager.isBoundToService());

        final List<ExternalDisplayManager> bound = new ArrayList<ExternalDisplayManager>();
        ExternalDisplayManager.getInstanceAsync(new ExternalDisplayManager.BoundCallback() {
            public void bound(ExternalDisplayManager instance) {
                bound.add(instance);
            }
        }, mApp);
        idle();
        // Without a service, idling does not complete the asynchronous bind.
        assertTrue(bound.isEmpty());

        new ExternalDisplayService();
        // Creating the service is not enough by itself; the bind completes only once the main
        // looper's clock has moved on, and 650 ms is enough here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertEquals(1, bound.size());
        assertTrue(ExternalDisplayManager.isBoundToService());
        // The async callback and the later synchronous call receive the same shared instance.
        assertSame(bound.get(0), ExternalDisplayManager.getInstance(mApp));
    }

    @Test
    public void listsTheConnectedDisplays() throws Exception {
        ExternalDisplayService service = new ExternalDisplayService();
        ExternalDisplayManager manager = ExternalDisplayManager.getInstance(mApp);
        // With no display connected, the manager reports none and getExternalDisplay returns null
        // rather than throwing.
        assertFalse(manager.hasExternalDisplays());
        assertNull(manager.getExternalDisplay());

        service.connectDisplay();
        service.connectDisplay();
        assertTrue(manager.hasExternalDisplays());
        List<Display> displays = manager.getExternalDisplays();
        assertEquals(2, displays.size());
        // Displays seen before come back as the same objects.
        assertSame(displays.get(0), manager.getExternalDisplay());
        assertSame(displays.get(1), manager.getExternalDisplays().get(1));
    }

    @Test
    public void listenersHearConnectAndDisconnectOnTheMainThread() throws Exception {
        ExternalDisplayService service = new ExternalDisplayService();
        ExternalDisplayManager manager = ExternalDisplayManager.getInstance(mApp);
        final List<Object> heard = new ArrayList<Object>();
        manager.addOnDisplayConnectionChangedListener(new ExternalDisplayManager.OnDisplayConnectionChangedListener() {
            public void onDisplayConnected(Display display) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                heard.add(display);
            }

            public void onDisplayDisconnected(int id) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                heard.add(id);
            }
        });

        service.connectDisplay();
        int id = service.connectDisplay();
        // connectDisplay runs on the test thread, but listener calls are posted to the main
        // looper, so nothing is heard until it is idled.
        assertTrue(heard.isEmpty());
        idle();
        // Events arrive in connect order: first the display connected first, then the one whose id
        // connectDisplay returned.
        Display kept = (Display) heard.get(0);
        Display display = (Display) heard.get(1);
        assertSame(kept, manager.getExternalDisplay());
        assertEquals(id, display.getId());
        kept.addView(new View(mApp));
        display.addView(new View(mApp));
        display.addView(new View(mApp));
        // One window for the kept display and two for the other make three.
        assertEquals(3, windows().size());

        // The display's windows go with it, on the main thread; the other display keeps its own.
        View keptWindow = windows().get(0);
        // The disconnect is made from a thread other than the main one, to show that window
        // removal and the listener call are handed to the main looper.
        Thread binderThread = new Thread(new Runnable() {
            public void run() {
                try {
                    service.disconnectDisplay(id);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        binderThread.start();
        binderThread.join();
        // The thread has finished but the looper has not been idled, so all three windows are
        // still present.
        assertEquals(3, windows().size());
        idle();
        assertEquals(1, windows().size());
        assertSame(keptWindow, windows().get(0));
        // The disconnected listener got the int id, boxed into heard, so it compares equal to
        // display.getId().
        assertEquals(display.getId(), heard.get(2));
        assertEquals(1, manager.getExternalDisplays().size());
        assertSame(kept, manager.getExternalDisplay());
    }

    @Test
    public void onlyThePrimaryDisplaysTopWindowTakesInput() throws Exception {
        ExternalDisplayService service = new ExternalDisplayService();
        ExternalDisplayManager manager = ExternalDisplayManager.getInstance(mApp);
        service.connectDisplay();
        service.connectDisplay();
        Display first = manager.getExternalDisplays().get(0);
        Display second = manager.getExternalDisplays().get(1);
        first.addView(new View(mApp));
        second.addView(new View(mApp));
        second.addView(new View(mApp));

        // Mask of both flags; a window takes input only when neither flag is set, so flags & input
        // is 0.
        int input = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        manager.setPrimaryDisplay(second);
        // Window order is first's single window, then second's two; with second primary, only its
        // top window at index 2 has both flags clear.
        List<View> windows = windows();
        assertEquals(input, params(windows.get(0)).flags & input);
        assertEquals(input, params(windows.get(1)).flags & input);
        assertEquals(0, params(windows.get(2)).flags & input);

        // Switching primary sets both flags again on second's top window and clears them on
        // first's only window.
        manager.setPrimaryDisplay(first);
        assertEquals(0, params(windows.get(0)).flags & input);
        assertEquals(input, params(windows.get(2)).flags & input);
    }

    @Test
    public void keepsADisplaysWindowStack() throws Exception {
        new ExternalDisplayService().connectDisplay();
        Display display = ExternalDisplayManager.getInstance(mApp).getExternalDisplay();
        View view = new View(mApp);
        display.addView(view);
        // A null view adds no window, so the count stays at one.
        display.addView(null);

        // The view is wrapped in a 400x400 window that takes no input.
        assertEquals(1, windows().size());
        View window = windows().get(0);
        assertTrue(window instanceof EvranixContainer);
        assertSame(view, ((ViewGroup) window).getChildAt(0));
        assertEquals(400, params(window).width);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, params(window).type);
        assertEquals("SecondarySurfaceView", params(window).getTitle());
        assertTrue((params(window).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
        // Marking the display internal retitles its existing window in place.
        display.setAsInternalDisplay(true);
        assertEquals("InternalExtraDisplay", params(window).getTitle());

        // A mirror view's owner puts it in a window; the display only records it.
        MirrorView mirror = new MirrorView(mApp);
        mWindowManager.addView(mirror, new WindowManager.LayoutParams());
        // The display records the mirror without adding a window, so the count of two is the
        // mirror's own window plus the first one.
        display.addView(mirror);
        assertEquals(2, windows().size());

        try {
            // Removing a view the display never received throws instead of being ignored.
            display.removeView(new View(mApp));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Passing the wrapping window itself also removes it, leaving only the mirror's window.
        display.removeView(window);
        // The view given to addView stands for the window made for it.
        View other = new View(mApp);
        display.addView(other);
        assertEquals(2, windows().size());
        display.removeView(other);
        assertEquals(1, windows().size());
        // Its window is emptied, so the same view can be shown again.
        display.addView(other);
        assertSame(other, ((ViewGroup) windows().get(1)).getChildAt(0));
        display.removeView(other);
        display.addView(new View(mApp));
        window = windows().get(1);
        // release removes every window the display holds, the mirror's included, and empties their
        // containers.
        display.release();
        assertTrue(windows().isEmpty());
        assertEquals(0, ((ViewGroup) window).getChildCount());
    }
}
