/*
 * Drives ConnectivityManager and the Wfd protocol client against a WfdService created in the
 * Robolectric application. The first test shows that with no service getInstance returns null. The
 * second puts one sink in range, then goes from protocol lookup and enabling, through preferred
 * formats and default negotiation parameters, to an asynchronous connect whose callback runs only
 * once the main looper is idled. The assertSame checks need the manager to cache its wrappers, so
 * that the same protocol and connection object comes back however it is reached.
 */
package com.evranix.server.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.Constants;
import com.evranix.server.protocols.wfd.NegotiationParameters;
import com.evranix.server.protocols.wfd.SinkInfo;
import com.evranix.server.protocols.wfd.Wfd;
import com.evranix.stubs.WfdService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Job 11: the protocol clients against the stand-in connectivity service.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolsTest {

    /**
     * VIDEO passes a null codec block and a zero last argument; the tests compare it only by
     * toString.
     */
    private static final VideoFormat VIDEO = new VideoFormat(1280, 720, 30, 1, 5000000, VideoFormat.CODEC_H_264,
            VideoFormat.STEREOSCOPIC_NONE, null, 0);
    private static final AudioFormat AUDIO = new AudioFormat(48000, AudioFormat.CODEC_LPCM, 16, 2);

    @Test
    public void noServiceGivesNoManager() {
        // No WfdService is created in this test, so the lookup finds nothing and getInstance
        // answers null instead of throwing.
        assertNull(ConnectivityManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void protocolsConnectionsAndWfdExtensions() {
        Application app = RuntimeEnvironment.getApplication();
        WfdService service = new WfdService(app);
        service.putSink(new SinkInfo("02:00:00:00:00:01", "TV", true, "", Arrays.asList(0), false),
                Arrays.asList(VIDEO), Arrays.asList(AUDIO), 0);
        // The manager is fetched only after the WfdService exists, since the other test shows
        // getInstance is null without it.
        ConnectivityManager manager = ConnectivityManager.getInstance(app);

        Protocol protocol = manager.getProtocol(Constants.PROTOCOL_ID);
        assertTrue(protocol instanceof Wfd);
        // An unknown protocol name gives null rather than an exception.
        assertNull(manager.getProtocol("com.evranix.protocols.none"));
        assertEquals(1, manager.getProtocols().size());
        // Protocols start disabled; the enabled list fills only after setEnabled(true).
        assertTrue(manager.getEnabledProtocols().isEmpty());
        protocol.setEnabled(true);
        // The same wrapper comes back for the same protocol binder.
        assertSame(protocol, manager.getEnabledProtocols().get(0));

        protocol.setPreferredVideoFormat(VIDEO);
        protocol.setPreferredAudioFormat(AUDIO);
        assertEquals(VIDEO.toString(), protocol.getPreferredVideoFormat().toString());
        assertEquals(AUDIO.toString(), protocol.getPreferredAudioFormat().toString());
        // A null preferred video format is rejected with IllegalArgumentException instead of being
        // stored.
        try {
            protocol.setPreferredVideoFormat(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }

        Wfd wfd = (Wfd) protocol;
        NegotiationParameters parameters = new NegotiationParameters();
        parameters.qosPolicy = NegotiationParameters.QOS_POLICY_ADAPT_BITRATE;
        wfd.setDefaultNegotiationParameters(parameters);
        assertEquals(parameters.toString(), wfd.getDefaultNegotiationParameters().toString());

        // A one-element array lets the anonymous listener hand the connection back, since a
        // captured local cannot be reassigned.
        final Connection[] connected = new Connection[1];
        wfd.connect(new SinkInfo("02:00:00:00:00:01", "TV", true, "", Arrays.asList(0), false),
                new AuthenticationParameters(AuthenticationParameters.AUTHENTICATION_METHOD_PBC),
                new Wfd.OnConnectionListener() {
                    public void onSuccess(Connection connection) { connected[0] = connection; }
                    public void onFailure(int reason) { fail("reason " + reason); }
                });
        // The connect result is posted to the main looper; until idle runs it, connected[0] is
        // still null.
        shadowOf(Looper.getMainLooper()).idle();
        // Every route to the connection gives the same cached object.
        assertSame(connected[0], manager.getConnections().get(0));
        assertSame(connected[0], protocol.getConnections().get(0));
        assertEquals(Constants.PROTOCOL_ID, connected[0].getProtocol().getName());
        assertEquals("02:00:00:00:00:01", wfd.getSinkCapabilities(connected[0]).getSinkInfo().getMacAddress());
        // The sink was put in range not busy, yet reads busy once connected, so the capabilities
        // show the live session state.
        assertTrue(wfd.getSinkCapabilities(connected[0]).getSinkInfo().isBusy());
        assertEquals(VIDEO.toString(), wfd.getSinkCapabilities(connected[0]).getSupportedVideoFormats().get(0).toString());
    }
}
