/*
 * Tests the app-facing Evranix and EvranixConnection classes end to end against a WfdService that
 * holds two sinks. Every callback goes through Recorder, which appends a short text to mEvents and
 * asserts it runs on the main looper. Each test therefore checks both what was reported and in
 * what order once idle() has drained the queued work. The helpers build state in steps: bind
 * initialises the SDK and registers the state listener; connect then discovers, connects to the
 * PIN sink with FULL_HD and AAC, and clears mEvents so a test sees only what follows.
 * ConnectivityManager is also queried directly to confirm what the SDK did underneath.
 */
package com.jalnozo.evranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;

import com.evranix.server.internal.protocols.IConnectivityManager;
import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.AudioStatus;
import com.evranix.server.protocols.Connection;
import com.evranix.server.protocols.ConnectivityManager;
import com.evranix.server.protocols.DisplayStatus;
import com.evranix.server.protocols.FrameDropInfo;
import com.evranix.server.protocols.HdcpEvent;
import com.evranix.server.protocols.ProtectionEvent;
import com.evranix.server.protocols.Protocol;
import com.evranix.server.protocols.SourceVideoFormat;
import com.evranix.server.protocols.StreamEvent;
import com.evranix.server.protocols.VideoFormat;
import com.evranix.server.protocols.wfd.Constants;
import com.evranix.server.protocols.wfd.SinkInfo;
import com.evranix.server.protocols.wfd.Wfd;
import com.evranix.stubs.WfdConnection;
import com.evranix.stubs.WfdService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 1-10: the SDK as an app calls it, against the stand-in WFD service.
 */
@RunWith(RobolectricTestRunner.class)
public class EvranixTest {

    /**
     * startService gives PIN_SINK authentication list [1] and PBC_SINK list [0].
     */
    static final String PIN_SINK = "02:00:00:00:00:01";
    static final String PBC_SINK = "02:00:00:00:00:02";
    /**
     * HD uses the default CodecH264 and a 30000 frame rate numerator, which later identify it as
     * the default format chosen.
     */
    static final VideoFormat HD = new VideoFormat(1280, 720, 30000, 1001, 7000000, VideoFormat.CODEC_H_264,
            VideoFormat.STEREOSCOPIC_NONE, new VideoFormat.CodecH264(), 14000000);
    static final VideoFormat FULL_HD = new VideoFormat(1920, 1080, 60, 1, 12000000, VideoFormat.CODEC_H_264,
            VideoFormat.STEREOSCOPIC_NONE, new VideoFormat.CodecH264(1, 3), 20000000);
    /**
     * PIN_SINK advertises AAC only, so LPCM is the audio format it must refuse on renegotiation.
     */
    static final AudioFormat AAC = new AudioFormat(48000, AudioFormat.CODEC_AAC, 16, 2);
    static final AudioFormat LPCM = new AudioFormat(44100, AudioFormat.CODEC_LPCM, 16, 2);

    private Application mApp;
    private WfdService mService;
    private Evranix mEvranix;
    /** What the SDK told the app, in order. */
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * Replaced on each discovery callback; sink() searches it, so a test must discover before
     * picking a sink.
     */
    private final List<EvranixSinkInfo> mSinks = new ArrayList<EvranixSinkInfo>();
    /**
     * Overwritten by every onConnect, including failures, where the logged text shows the
     * connection was null.
     */
    private EvranixConnection mConnection;

    private final Recorder mRecorder = new Recorder();

    /**
     * Implements all five listener interfaces so one object can be passed wherever any listener is
     * expected.
     */
    private class Recorder implements Evranix.EvranixListener, Evranix.EvranixServiceStateListener,
            Evranix.EvranixCancelConnectListener, EvranixConnection.EvranixConnectionListener,
            EvranixConnection.EvranixDisconnectListener {
        private void add(String event) {
            // Fails the test if a callback arrives on any thread other than the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            mEvents.add(event);
        }
        public void onDiscoverSinks(List<EvranixSinkInfo> list) {
            mSinks.clear();
            mSinks.addAll(list);
            add("sinks " + list.size());
        }
        public void discoverSinksResult(boolean success) { add("discover " + success); }
        public void onConnect(EvranixConnection connection, int error) {
            mConnection = connection;
            add("connect " + (connection != null) + " " + error);
        }
        public void onServiceConnected() { add("service connected"); }
        public void onServiceDied() { add("service died"); }
        public void onServiceRestarted() { add("service restarted"); }
        public void onSuccess() { add("cancel ok"); }
        public void onFailure(int error) { add("cancel failed " + error); }
        public void onNetworkChanged(EvranixNetworkInfo info) { add("network " + info.getStatus()); }
        public void onSourceVideoChanged(EvranixSourceVideoInfo info) { add("source " + info.getWidth()); }
        public void onRenegotiationResult(boolean status) { add("renegotiated " + status); }
        public void onFrameDrop(EvranixFrameDropInfo info) { add("drops " + info.getFrameDrops()); }
        public void onDisplayStatusChanged(EvranixDisplayStatusInfo info) { add("display " + info); }
        public void onProtectionEvent(EvranixProtectionInfo info) { add("protection " + info); }
        public void onAudioStatusChanged(EvranixAudioStatusInfo info) { add("audio " + info); }
        public void onHdcpEvent(EvranixHdcpInfo info) { add("hdcp " + info.HdcpAuthenticationStatus()); }
        public void onStreamStatusChanged(EvranixStreamStatusInfo info) { add("stream " + info.StreamStatus()); }
        public void onDisconnectResult(boolean status) { add("disconnected " + status); }
    }

    /**
     * Runs everything queued on the main looper; most SDK results appear in mEvents only after
     * this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two sinks in range: one taking PIN, one push button, with different formats. */
    static WfdService startService(Application app) {
        WfdService service = new WfdService(app);
        service.putSink(new SinkInfo(PIN_SINK, "Living room", true, "edid-1", Arrays.asList(1), false),
                Arrays.asList(HD, FULL_HD), Arrays.asList(AAC), EvranixHdcpInfo.HDCP_AUTH_SUCCESSFUL);
        service.putSink(new SinkInfo(PBC_SINK, "Office", true, "edid-2", Arrays.asList(0), false),
                Arrays.asList(HD), Arrays.asList(LPCM), EvranixHdcpInfo.HDCP_AUTH_NOT_SUPPORTED);
        return service;
    }

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mService = startService(mApp);
        // A fresh, unbound Evranix per test; nothing happens until init.
        mEvranix = new Evranix();
    }

    private void bind() {
        // init returns true at once, while "service connected" arrives only after idle.
        assertTrue(mEvranix.init(mService.bindingContext(), mRecorder));
        // Registering before idle is early enough for the first "service connected" to be
        // delivered.
        mEvranix.registerServiceStateListener(mRecorder);
        idle();
    }

    private EvranixSinkInfo sink(String mac) {
        for (EvranixSinkInfo sink : mSinks) {
            if (sink.getMacAddress().equals(mac)) {
                return sink;
            }
        }
        throw new AssertionError("no sink " + mac);
    }

    private EvranixConnection connect() {
        bind();
        mEvranix.discoverSinks();
        idle();
        mEvranix.connect(sink(PIN_SINK), true, new EvranixVideoFormat(FULL_HD), new EvranixAudioFormat(AAC));
        idle();
        assertNotNull(mConnection);
        // Clears the discovery and connect events so the caller's assertions start from an empty
        // log.
        mEvents.clear();
        return mConnection;
    }

    private Protocol wfd() {
        return ConnectivityManager.getInstance(mApp).getProtocol(Constants.PROTOCOL_ID);
    }

    @Test
    public void bindsAndFollowsServiceDeathAndRestart() {
        bind();
        assertEquals(Arrays.asList("service connected"), mEvents);
        assertTrue(wfd().isEnabled());
        // Binding leaves exactly one client registered with the service.
        assertEquals(1, mService.clientCount());

        mService.kill();
        idle();
        mService.restart();
        idle();
        // After a restart the listener hears both "service restarted" and a second "service
        // connected".
        assertEquals(Arrays.asList("service connected", "service died", "service restarted", "service connected"),
                mEvents);
    }

    @Test
    public void bindsWithNoServiceStateListener() {
        assertTrue(mEvranix.init(mService.bindingContext(), mRecorder));
        idle();
        assertTrue(wfd().isEnabled());
        mService.kill();
        idle();
        // With no state listener registered, service death produces no events at all.
        assertTrue(mEvents.isEmpty());
    }

    @Test
    public void discoversSinksAndStops() {
        bind();
        mEvranix.discoverSinks();
        idle();
        assertEquals(Arrays.asList("service connected", "discover true", "sinks 2"), mEvents);
        assertTrue(sink(PIN_SINK).isPinModeSupported());
        assertFalse(sink(PIN_SINK).isPbcModeSupported());
        assertEquals("Office", sink(PBC_SINK).getSsid());
        assertTrue(mService.isDiscovering());
        // Stopping discovery takes effect at once; it is checked without idling.
        mEvranix.stopSinkDiscovery();
        assertFalse(mService.isDiscovering());
    }

    @Test
    public void discoveryAskedBeforeTheBindRunsOnceBound() {
        assertTrue(mEvranix.init(mService.bindingContext(), mRecorder));
        mEvranix.registerServiceStateListener(mRecorder);
        mEvranix.discoverSinks();
        assertTrue(mEvents.isEmpty());
        idle();
        // Asked before the bind completes, discovery reports success first, then the connection,
        // then the sinks.
        assertEquals(Arrays.asList("discover true", "service connected", "sinks 2"), mEvents);
    }

    @Test
    public void connectsWithThePreferredFormats() {
        EvranixConnection connection = connect();
        assertEquals(1920, connection.getActiveVideoFormat().getWidth());
        assertEquals(AudioFormat.CODEC_AAC, connection.getActiveAudioFormat().getCodec());
        // Connecting with explicit formats also makes FULL_HD the protocol's preferred video
        // format.
        assertEquals(FULL_HD.toString(), wfd().getPreferredVideoFormat().toString());
        assertEquals(1, wfd().getConnections().size());

        // A sink put in range during discovery is announced; the default formats are used when
        // none are given.
        mService.putSink(new SinkInfo("02:00:00:00:00:03", "Hall", true, "", Arrays.asList(0), false),
                Arrays.asList(HD), Arrays.asList(AAC), 0);
        mEvranix.connect(new EvranixSinkInfo("02:00:00:00:00:03", "Hall", true, "", Arrays.asList(0), false), false);
        idle();
        // Discovery is still running, so the new sink arrives as a three-sink list before the
        // connect result.
        assertEquals(Arrays.asList("sinks 3", "connect true 0"), mEvents);
        assertEquals(1280, mConnection.getActiveVideoFormat().getWidth());
        // Width 1280 and numerator 30000 match HD, the only format this sink offers.
        assertEquals(30000, mConnection.getActiveVideoFormat().getFrameRateNum());
    }

    @Test
    public void connectFailuresReachTheApp() {
        connect();
        // The sink is busy now, and the other one takes push button only.
        mEvranix.connect(sink(PIN_SINK), true);
        idle();
        mEvranix.connect(sink(PBC_SINK), true);
        idle();
        // A MAC that was never put in range, giving REASON_NO_SUCH_SINK.
        mEvranix.connect(new EvranixSinkInfo("02:00:00:00:00:09", "", true, "", Arrays.asList(1), false), true);
        idle();
        assertEquals(Arrays.asList("connect false " + WfdService.REASON_BUSY,
                "connect false " + WfdService.REASON_AUTHENTICATION_METHOD,
                "connect false " + WfdService.REASON_NO_SUCH_SINK), mEvents);
    }

    @Test
    public void cancelsAPendingConnect() {
        bind();
        mEvranix.discoverSinks();
        idle();
        mEvents.clear();
        // The connect is left pending with no idle, so the first cancel finds it: the cancel
        // succeeds and the connect then fails with REASON_CANCELLED; the second cancel has nothing
        // left to cancel.
        mEvranix.connect(sink(PBC_SINK), false);
        mEvranix.cancelConnect(mRecorder);
        idle();
        mEvranix.cancelConnect(mRecorder);
        idle();
        assertEquals(Arrays.asList("cancel ok", "connect false " + WfdService.REASON_CANCELLED,
                "cancel failed " + WfdService.REASON_NOTHING_TO_DO), mEvents);
        // No session to the PBC sink exists after the cancel.
        assertNull(mService.connectionTo(PBC_SINK));
    }

    @Test
    public void controlsTheSession() throws Exception {
        EvranixConnection connection = connect();
        connection.registerConnectionListener(mRecorder);
        // pause returns 0 and the status reads PAUSED at once, while the matching stream events
        // arrive only after idle.
        assertEquals(0, connection.pause());
        assertEquals(EvranixNetworkInfo.EVRANIX_STATUS_PAUSED, connection.getNetworkStatus().getStatus());
        assertEquals(0, connection.resume());
        connection.forceIDR();
        connection.forceIDR();
        idle();
        assertEquals(Arrays.asList("stream " + EvranixStreamStatusInfo.Streaming_Paused,
                "stream " + EvranixStreamStatusInfo.Streaming_On), mEvents);
        // Each forceIDR call reaches the session, so two calls give a count of 2.
        assertEquals(2, mService.connectionTo(PIN_SINK).idrCount());

        // Suspending through the protocol-level Connection shows through the EvranixConnection, as
        // both lead to the same session.
        wfd().getConnections().get(0).suspend();
        assertEquals(EvranixNetworkInfo.EVRANIX_STATUS_PAUSED, connection.getNetworkStatus().getStatus());
    }

    @Test
    public void renegotiatesToWhatTheSinkSupports() {
        EvranixConnection connection = connect();
        connection.registerConnectionListener(mRecorder);
        // renegotiate answers with a boolean at once, and the same result is later delivered as a
        // callback.
        assertTrue(connection.renegotiate(new EvranixVideoFormat(HD), new EvranixAudioFormat(AAC)));
        assertEquals(720, connection.getActiveVideoFormat().getHeight());
        // The sink has no LPCM audio.
        assertFalse(connection.renegotiate(new EvranixVideoFormat(FULL_HD), new EvranixAudioFormat(LPCM)));
        // A refused renegotiation leaves the active format as it was.
        assertEquals(720, connection.getActiveVideoFormat().getHeight());
        assertEquals(Arrays.asList("renegotiated true", "renegotiated false"), mEvents);
        try {
            // A malformed format is rejected by throwing rather than by returning false.
            connection.renegotiate(new EvranixVideoFormat(1280, 720, 30, 0, 1, 1, 0, 0), new EvranixAudioFormat(AAC));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void queriesTheConnection() {
        EvranixConnection connection = connect();
        assertEquals(2, connection.getSupportedVideoFormats().size());
        assertEquals(1080, connection.getSupportedVideoFormats().get(1).getHeight());
        assertEquals(48000, connection.getSupportedAudioFormats().get(0).getSamplingRate());
        // Muxer stats follow the negotiated formats: the video rate is FULL_HD's bit rate and the
        // total adds AAC's bit rate.
        assertEquals(FULL_HD.bitRate, connection.getMuxerStats().getVideoBitRate());
        assertEquals(FULL_HD.bitRate + AAC.bitRate, connection.getMuxerStats().getTotalStreamRate());
        assertEquals(PIN_SINK, connection.getNetworkStatus().getPeerAddress());
        assertEquals(EvranixNetworkInfo.EVRANIX_STATUS_CONNECTED, connection.getNetworkStatus().getStatus());
        assertEquals(EvranixHdcpInfo.HDCP_AUTH_SUCCESSFUL, connection.getHdcpStatus().HdcpAuthenticationStatus());
    }

    @Test
    public void deliversConnectionEventsOnTheMainThread() throws Exception {
        EvranixConnection connection = connect();
        connection.registerConnectionListener(mRecorder);
        WfdConnection session = mService.connectionTo(PIN_SINK);
        // Events raised on the session are queued; none reach the listener until idle, and then
        // they come in the order raised.
        session.raise(new SourceVideoFormat(3840, 2160, 1, 0));
        session.raise(new FrameDropInfo(7, 100));
        session.raise(new DisplayStatus(1));
        session.raise(new ProtectionEvent(1));
        session.raise(new AudioStatus(1));
        session.raise(new HdcpEvent(EvranixHdcpInfo.HDCP_AUTH_IN_PROGRESS));
        session.raise(new StreamEvent(EvranixStreamStatusInfo.Streaming_On));
        assertTrue(mEvents.isEmpty());
        idle();
        // The HDCP and stream entries print the int values of the constants raised above.
        assertEquals(Arrays.asList("source 3840", "drops 7", "display " + new EvranixDisplayStatusInfo(1),
                "protection " + new EvranixProtectionInfo(1), "audio " + new EvranixAudioStatusInfo(1),
                "hdcp 3", "stream 2"), mEvents);

        mEvents.clear();
        // Passing null unregisters, so the later frame drop is not heard.
        connection.registerConnectionListener(null);
        session.raise(new FrameDropInfo(1, 1));
        idle();
        assertTrue(mEvents.isEmpty());

        // A Connection read back from a Parcel hears the session too, and knows its protocol.
        Parcel parcel = Parcel.obtain();
        wfd().getConnections().get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Connection read = Connection.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Wrapping the parceled connection in a new EvranixConnection gives exactly one "drops 2",
        // as the first registration was removed.
        new EvranixConnection((Wfd) read.getProtocol(), read).registerConnectionListener(mRecorder);
        session.raise(new FrameDropInfo(2, 1));
        idle();
        assertEquals(Arrays.asList("drops 2"), mEvents);
    }

    @Test
    public void disconnectsAndEndsTheSession() {
        EvranixConnection connection = connect();
        connection.registerConnectionListener(mRecorder);
        connection.registerDisconnectListener(mRecorder);
        // disconnect returns 0 at once; the disconnect result and a status of 2 follow after idle.
        assertEquals(0, connection.disconnect());
        idle();
        assertEquals(Arrays.asList("disconnected true", "network 2"), mEvents);
        assertNull(mService.connectionTo(PIN_SINK));
        assertTrue(wfd().getConnections().isEmpty());

        // The session is gone.
        assertEquals(-1, connection.pause());
        assertEquals(-1, connection.resume());
        assertEquals(-1, connection.disconnect());
        // The sink is free again.
        mEvranix.connect(sink(PIN_SINK), true);
        idle();
        // Index 2 skips the two disconnect events still in the log.
        assertEquals("connect true 0", mEvents.get(2));
    }

    @Test
    public void disconnectsWithNoDisconnectListener() {
        EvranixConnection connection = connect();
        connection.registerConnectionListener(mRecorder);
        assertEquals(0, connection.disconnect());
        idle();
        assertEquals(Arrays.asList("network 2"), mEvents);
        assertNull(mService.connectionTo(PIN_SINK));
        mEvranix.connect(sink(PIN_SINK), true);
        idle();
        // Index 1 here because only the status event precedes it when no disconnect listener is
        // registered.
        assertEquals("connect true 0", mEvents.get(1));
    }

    @Test
    public void deinitDisablesUnregistersAndUnbinds() {
        bind();
        mEvranix.deinit();
        // deinit disables the protocol, drops the client and unbinds synchronously, with no idle
        // needed.
        assertFalse(wfd().isEnabled());
        assertEquals(0, mService.clientCount());
        assertFalse(mService.isBound());

        // A binding whose protocol lookup failed is let go as well.
        ShadowServiceManager.setServiceAvailability(IConnectivityManager.class.getName(), false);
        // With the manager service marked unavailable, init still binds, and deinit must release
        // that binding too.
        bind();
        assertTrue(mService.isBound());
        mEvranix.deinit();
        assertFalse(mService.isBound());
    }

    @Test
    public void callsWhileTheServiceIsDeadFailQuietly() {
        EvranixConnection connection = connect();
        mService.kill();
        idle();
        mEvranix.discoverSinks();
        mEvranix.connect(sink(PBC_SINK), false);
        mEvranix.cancelConnect(mRecorder);
        idle();
        // While the service is dead, discovery and cancel report nothing and connect fails with
        // -1.
        assertEquals(Arrays.asList("service died", "connect false -1"), mEvents);
        // Connection calls return -1, null or false instead of throwing.
        assertEquals(-1, connection.pause());
        assertEquals(-1, connection.disconnect());
        assertNull(connection.getActiveVideoFormat());
        assertNull(connection.getMuxerStats());
        assertNull(connection.getSupportedVideoFormats());
        assertFalse(connection.renegotiate(new EvranixVideoFormat(HD), new EvranixAudioFormat(AAC)));
    }
}
