/*
 * Drives the SDK end to end inside a Robolectric test. It seeds a WfdService with two sinks, then
 * has Evranix bind, discover and connect to the first sink found. It then exercises the returned
 * EvranixConnection, disconnects and deinits, and finally connects and disconnects a display
 * through ExternalDisplayService and ExternalDisplayManager. The anonymous listeners print, and
 * the discovery and connect callbacks also store their results in mSinks and mConnection, which
 * run() reads back. Because bind results and listener calls are posted to the main looper, each
 * asynchronous step is followed by runLooper() before its result field is read.
 */
package com.jalnozo.evranix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.evranix.server.Display;
import com.evranix.server.ExternalDisplayManager;
import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.VideoFormat;
import com.evranix.server.protocols.wfd.SinkInfo;
import com.evranix.stubs.ExternalDisplayService;
import com.evranix.stubs.WfdService;
import com.jalnozo.evranix.Evranix;
import com.jalnozo.evranix.EvranixAudioFormat;
import com.jalnozo.evranix.EvranixAudioStatusInfo;
import com.jalnozo.evranix.EvranixConnection;
import com.jalnozo.evranix.EvranixDisplayStatusInfo;
import com.jalnozo.evranix.EvranixFrameDropInfo;
import com.jalnozo.evranix.EvranixHdcpInfo;
import com.jalnozo.evranix.EvranixNetworkInfo;
import com.jalnozo.evranix.EvranixProtectionInfo;
import com.jalnozo.evranix.EvranixSinkInfo;
import com.jalnozo.evranix.EvranixSourceVideoInfo;
import com.jalnozo.evranix.EvranixStreamStatusInfo;
import com.jalnozo.evranix.EvranixVideoFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's part, end to end, on the stand-in services in stubs/: casting to a Wi-Fi Display sink
 * through the SDK, then a window on an external display. Run it with
 * mvn -B -q test -Dtest=EvranixExample
 */
@RunWith(RobolectricTestRunner.class)
public class EvranixExample {

    /**
     * Replaced wholesale by each onDiscoverSinks call, so it holds only the latest discovery's
     * list. run() takes index 0 from it and throws IndexOutOfBoundsException if that list was
     * empty.
     */
    private final List<EvranixSinkInfo> mSinks = new ArrayList<EvranixSinkInfo>();
    /**
     * Set by onConnect. It is null when connect reports no connection, which run() would hit as a
     * NullPointerException at registerConnectionListener.
     */
    private EvranixConnection mConnection;

    /** The host's main looper runs the posted work: bind results and listener calls. */
    private static void runLooper() {
        // Robolectric's shadow runs the tasks already queued on the main looper for now, so work
        // posted by an earlier call has been delivered by the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /**
     * Both storing callbacks write fields that run() reads only after draining the looper. The
     * per-sink PIN flag printed here is also what run() passes as connect's second argument.
     */
    private final Evranix.EvranixListener mListener = new Evranix.EvranixListener() {
        public void onDiscoverSinks(List<EvranixSinkInfo> list) {
            // Clearing before addAll makes a repeated discovery replace the old list rather than
            // append to it.
            mSinks.clear();
            mSinks.addAll(list);
            for (EvranixSinkInfo sink : list) {
                print("sink found: " + sink.getSsid() + " " + sink.getMacAddress() + " pin=" + sink.isPinModeSupported()
                        + " pbc=" + sink.isPbcModeSupported() + " busy=" + sink.isBusy());
            }
        }

        public void discoverSinksResult(boolean success) {
            print("discovery started: " + success);
        }

        public void onConnect(EvranixConnection connection, int error) {
            mConnection = connection;
            print("connected: " + (connection != null) + ", error " + error);
        }
    };

    private final Evranix.EvranixServiceStateListener mServiceState = new Evranix.EvranixServiceStateListener() {
        public void onServiceConnected() {
            print("service connected");
        }

        public void onServiceDied() {
            print("service died");
        }

        public void onServiceRestarted() {
            print("service restarted");
        }
    };

    private final EvranixConnection.EvranixConnectionListener mConnectionListener =
            new EvranixConnection.EvranixConnectionListener() {
        public void onNetworkChanged(EvranixNetworkInfo info) {
            print("network changed: " + info);
        }

        public void onSourceVideoChanged(EvranixSourceVideoInfo info) {
            print("source video: " + info);
        }

        public void onRenegotiationResult(boolean status) {
            print("renegotiation result: " + status);
        }

        public void onFrameDrop(EvranixFrameDropInfo info) {
            print("frame drop: " + info);
        }

        public void onDisplayStatusChanged(EvranixDisplayStatusInfo info) {
            print("display status: " + info);
        }

        public void onProtectionEvent(EvranixProtectionInfo info) {
            print("protection: " + info);
        }

        public void onAudioStatusChanged(EvranixAudioStatusInfo info) {
            print("audio status: " + info);
        }

        public void onHdcpEvent(EvranixHdcpInfo info) {
            print("hdcp: " + info);
        }

        public void onStreamStatusChanged(EvranixStreamStatusInfo info) {
            print("stream status: " + info);
        }
    };

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // Two sinks in range: one taking PIN, one push button, with different formats.
        WfdService service = new WfdService(app);
        // Sink formats use the server-side VideoFormat with a CodecH264 part. fullHd carries the
        // same numbers the app later requests in EvranixVideoFormat, but in a different argument
        // order: 20000000 is the last argument here and the sixth there.
        VideoFormat hd = new VideoFormat(1280, 720, 30, 1, 6000000, VideoFormat.CODEC_H_264,
                VideoFormat.STEREOSCOPIC_NONE, new VideoFormat.CodecH264(), 12000000);
        VideoFormat fullHd = new VideoFormat(1920, 1080, 60, 1, 12000000, VideoFormat.CODEC_H_264,
                VideoFormat.STEREOSCOPIC_NONE, new VideoFormat.CodecH264(1, 3), 20000000);
        // The first sink gets hd and fullHd, AAC at 48000 and an HDCP result of success. The
        // second gets only hd, LPCM at 44100 and HDCP not supported.
        service.putSink(new SinkInfo("02:00:00:00:00:01", "Living room TV", true, "edid-1", Arrays.asList(1), false),
                Arrays.asList(hd, fullHd), Arrays.asList(new AudioFormat(48000, AudioFormat.CODEC_AAC, 16, 2)),
                EvranixHdcpInfo.HDCP_AUTH_SUCCESSFUL);
        service.putSink(new SinkInfo("02:00:00:00:00:02", "Office screen", true, "edid-2", Arrays.asList(0), false),
                Arrays.asList(hd), Arrays.asList(new AudioFormat(44100, AudioFormat.CODEC_LPCM, 16, 2)),
                EvranixHdcpInfo.HDCP_AUTH_NOT_SUPPORTED);

        // The app's part.
        Evranix evranix = new Evranix();
        // init binds through the context from bindingContext(). Its bind result arrives on the
        // main looper, so runLooper() runs before discoverSinks is called.
        evranix.init(service.bindingContext(), mListener);
        evranix.registerServiceStateListener(mServiceState);
        runLooper();
        evranix.discoverSinks();
        runLooper();

        // The first entry of the list that the last onDiscoverSinks delivered; its order is the
        // order the listener received.
        EvranixSinkInfo tv = mSinks.get(0);
        // Requests the same 1920x1080 at 60 numbers and the same AAC 48000 audio that were given
        // to the first sink. PIN mode is taken from that sink's own flag.
        evranix.connect(tv, tv.isPinModeSupported(),
                new EvranixVideoFormat(1920, 1080, 60, 1, 12000000, 20000000, EvranixVideoFormat.EVRANIX_CODEC_H_264,
                        EvranixVideoFormat.EVRANIX_STEREOSCOPIC_NONE),
                new EvranixAudioFormat(48000, EvranixAudioFormat.EVRANIX_CODEC_AAC, 16, 2));
        runLooper();
        // Read only after runLooper(), so onConnect has had its chance to set the field.
        EvranixConnection connection = mConnection;
        connection.registerConnectionListener(mConnectionListener);
        print("active video: " + connection.getActiveVideoFormat());
        print("active audio: " + connection.getActiveAudioFormat());
        print("supported video: " + connection.getSupportedVideoFormats());
        print("supported audio: " + connection.getSupportedAudioFormats());
        print("muxer: " + connection.getMuxerStats());
        print("network: " + connection.getNetworkStatus());
        print("hdcp: " + connection.getHdcpStatus());

        // Takes the first supported format, prints what renegotiate returns, then prints the
        // active format again so any change shows.
        EvranixVideoFormat other = connection.getSupportedVideoFormats().get(0);
        print("renegotiate to " + other.getWidth() + "x" + other.getHeight() + ": "
                + connection.renegotiate(other, connection.getActiveAudioFormat()));
        print("active video: " + connection.getActiveVideoFormat());
        // pause and resume return at once; runLooper() then delivers anything they posted to the
        // connection listener.
        print("pause: " + connection.pause());
        print("resume: " + connection.resume());
        runLooper();

        // Registered before disconnect(), so the result callback has a listener when runLooper()
        // delivers it.
        connection.registerDisconnectListener(new EvranixConnection.EvranixDisconnectListener() {
            public void onDisconnectResult(boolean status) {
                print("disconnect result: " + status);
            }
        });
        print("disconnect: " + connection.disconnect());
        runLooper();
        // deinit runs after the disconnect result has been drained; isBound() then shows whether
        // the binding was released.
        evranix.deinit();
        print("deinit done, service bound: " + service.isBound());

        // A window on an external display.
        ExternalDisplayService displays = new ExternalDisplayService();
        ExternalDisplayManager manager = ExternalDisplayManager.getInstance(app);
        // The listener is registered before connectDisplay, so the connect event reaches it once
        // the looper runs.
        manager.addOnDisplayConnectionChangedListener(new ExternalDisplayManager.OnDisplayConnectionChangedListener() {
            public void onDisplayConnected(Display display) {
                print("display connected: id " + display.getId());
            }

            public void onDisplayDisconnected(int id) {
                print("display disconnected: id " + id);
            }
        });
        // The returned id is kept for the disconnectDisplay call at the end.
        int id = displays.connectDisplay();
        runLooper();
        Display display = manager.getExternalDisplay();
        display.addView(new View(app));
        manager.setPrimaryDisplay(display);
        print("external displays: " + manager.getExternalDisplays().size() + ", has displays: "
                + manager.hasExternalDisplays() + ", primary id: " + display.getId());
        displays.disconnectDisplay(id);
        runLooper();
        // Queried again only after the disconnect has been drained through the looper.
        print("has displays: " + manager.hasExternalDisplays());
    }
}
