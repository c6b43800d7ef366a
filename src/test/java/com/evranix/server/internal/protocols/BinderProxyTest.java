/*
 * Checks the IWfd, IConnection and Protocol binder paths by putting a forwarding Binder between
 * each Proxy and its Stub, so every argument and result is written to a Parcel and read back.
 * RecordingWfd and CountingConnection are Stub implementations that log what they receive or
 * derive their answers from earlier calls. This lets the assertions show that values, call order
 * and binder identity survive the crossing. The Connection and Protocol cases also write their
 * wrapper to a Parcel and read it back through CREATOR.
 */
package com.evranix.server.internal.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.evranix.server.protocols.AudioFormat;
import com.evranix.server.protocols.Connection;
import com.evranix.server.protocols.HdcpEvent;
import com.evranix.server.protocols.MuxerStats;
import com.evranix.server.protocols.NetworkInfo;
import com.evranix.server.protocols.Protocol;
import com.evranix.server.protocols.VideoFormat;
import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.NegotiationParameters;
import com.evranix.server.protocols.wfd.RenegotiationParameters;
import com.evranix.server.protocols.wfd.SinkCapabilities;
import com.evranix.server.protocols.wfd.SinkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Calls made through a Proxy cross a Parcel and reach the Stub with the same arguments; results
 * come back the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderProxyTest {

    /** A binder that hides its local interface, so asInterface wraps it in a Proxy. */
    private static IBinder remote(final Binder stub) {
        // transact hands the very same Parcels to the Stub, so the Stub reads exactly what the
        // Proxy wrote and writes the reply the Proxy reads.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    private static final VideoFormat VIDEO = new VideoFormat(1920, 1080, 60, 1, 9000000, VideoFormat.CODEC_H_264,
            VideoFormat.STEREOSCOPIC_NONE, new VideoFormat.CodecH264(1, 4), 18000000);
    private static final AudioFormat AUDIO = new AudioFormat(44100, AudioFormat.CODEC_LPCM, 16, 2);

    /** Records what reaches it and answers from what it was given. */
    private static class RecordingWfd extends IWfd.Stub {
        /**
         * Arguments in arrival order: connect adds three entries and each renegotiation adds one
         * more.
         */
        final List<Object> calls = new ArrayList<Object>();
        NegotiationParameters defaults;

        public void discoverSinks(IBinder callback) { calls.add(callback); }
        public void stopSinkDiscovery() { calls.add("stop"); }
        public void requestSinks(IBinder callback) throws RemoteException {
            // Answers by calling back at once through the binder it received, so the sink list
            // crosses a second Parcel before requestSinks returns.
            IWfdSinkListCallback.Stub.asInterface(callback).onSinksAvailable(
                    Arrays.asList(new SinkInfo("02:00:00:00:00:03", "TV", true, "", Arrays.asList(0), false)));
        }
        public void connect(SinkInfo sinkInfo, AuthenticationParameters authParams, IBinder listener) {
            // Stores the SinkInfo as text because the Stub receives a copy rebuilt from the
            // Parcel, not the caller's object.
            calls.addAll(Arrays.asList(sinkInfo.toString(), authParams.getAuthenticationMethod(), listener));
        }
        public void cancelConnect(IBinder callback) { calls.add(callback); }
        public void disconnect(IBinder callback) { calls.add(callback); }
        public void setDefaultNegotiationParameters(NegotiationParameters parameters) { defaults = parameters; }
        public NegotiationParameters getDefaultNegotiationParameters() { return defaults; }
        public SinkCapabilities getSinkCapabilities(IBinder connection) {
            return new SinkCapabilities(new SinkInfo(String.valueOf(connection), "", true, "", Arrays.asList(1), true),
                    Arrays.asList(VIDEO), Arrays.asList(AUDIO), 0);
        }
        public boolean renegotiateConnectionParameters(IBinder connection, RenegotiationParameters params,
                IBinder callback) throws RemoteException {
            calls.add(connection);
            // Returns whatever the callback's onSuccess answers, so the boolean crosses two
            // transactions on its way back.
            return IRenegotiationCallback.Stub.asInterface(callback).onSuccess();
        }
        public void registerClient(IBinder client) { calls.add(client); }
        public void unregisterClient() { calls.add("unregister"); }
    }

    @Test
    public void wfdCallsCrossTheParcel() throws RemoteException {
        RecordingWfd stub = new RecordingWfd();
        IWfd wfd = IWfd.Stub.asInterface(remote(stub));
        // The forwarding binder forces a Proxy, so wfd is not the Stub itself.
        assertNotSame(stub, wfd);

        IBinder listener = new Binder();
        SinkInfo sink = new SinkInfo("02:00:00:00:00:01", null, true, "edid", Arrays.asList(0, 1), false);
        wfd.connect(sink, new AuthenticationParameters(AuthenticationParameters.AUTHENTICATION_METHOD_PIN), listener);
        // The PIN method arrives as 1, and the listener arrives as the same binder object.
        assertEquals(Arrays.asList(sink.toString(), 1, listener), stub.calls);

        NegotiationParameters parameters = new NegotiationParameters();
        parameters.qosPolicy = NegotiationParameters.QOS_POLICY_DISCONNECT;
        wfd.setDefaultNegotiationParameters(parameters);
        // Compared as strings because the getter returns a new object read from the reply.
        assertEquals(parameters.toString(), wfd.getDefaultNegotiationParameters().toString());

        IBinder connection = new Binder();
        SinkCapabilities caps = wfd.getSinkCapabilities(connection);
        // The Stub puts String.valueOf of the connection binder in the MAC field, so a match shows
        // that the same binder reached it.
        assertEquals(String.valueOf(connection), caps.getSinkInfo().getMacAddress());
        assertEquals(VIDEO.toString(), caps.getSupportedVideoFormats().get(0).toString());

        // A callback's boolean result travels back through the renegotiation call.
        final boolean[] accepted = { true, false };
        IRenegotiationCallback callback = new IRenegotiationCallback.Stub() {
            public boolean onSuccess() { return accepted[0]; }
            public void onFailure() { accepted[1] = true; }
        };
        RenegotiationParameters params = new RenegotiationParameters(VIDEO, AUDIO);
        assertTrue(wfd.renegotiateConnectionParameters(connection, params, callback.asBinder()));
        accepted[0] = false;
        // With accepted[0] now false, the second call returns false, showing that the result
        // really comes from the callback.
        assertFalse(wfd.renegotiateConnectionParameters(connection, params, callback.asBinder()));
        // Index 3 follows connect's three entries, so it holds the binder from the first
        // renegotiation, still the same object after crossing.
        assertSame(connection, stub.calls.get(3));

        final List<SinkInfo> sinks = new ArrayList<SinkInfo>();
        wfd.requestSinks(new IWfdSinkListCallback.Stub() {
            public void onSinksAvailable(List<SinkInfo> list) { sinks.addAll(list); }
        }.asBinder());
        // The MAC set in RecordingWfd.requestSinks reaches the local callback.
        assertEquals("02:00:00:00:00:03", sinks.get(0).getMacAddress());
    }

    /** A connection whose answers change with the calls made on it. */
    private static class CountingConnection extends IConnection.Stub {
        final List<IBinder> listeners = new ArrayList<IBinder>();
        final IBinder protocol;
        /**
         * pause increments it and resume decrements it; a positive count makes getNetworkInfo
         * report status 4, otherwise 1.
         */
        int paused;
        int idrs;

        CountingConnection(IBinder protocol) { this.protocol = protocol; }

        public void addOnConnectionChangedListener(IBinder listener) { listeners.add(listener); }
        public IBinder getProtocol() { return protocol; }
        public VideoFormat getVideoFormat() { return VIDEO; }
        public AudioFormat getAudioFormat() { return AUDIO; }
        public NetworkInfo getNetworkInfo() {
            NetworkInfo info = new NetworkInfo();
            info.peerAddress = "02:00:00:00:00:01";
            info.status = paused > 0 ? 4 : 1;
            return info;
        }
        public int suspend() { return -5; }
        /**
         * Post-decrement: returns 0 when the count was positive and -1 otherwise, and lowers the
         * count in both cases.
         */
        public int resume() { return paused-- > 0 ? 0 : -1; }
        public int disconnect() { return 0; }
        public int pause() { return paused++; }
        /**
         * The test reads idrs back as totalStreamRate.
         */
        public MuxerStats getMuxerStats() { return new MuxerStats(VIDEO.bitRate, AUDIO.bitRate, idrs); }
        public void forceIDR() { idrs++; }
        public HdcpEvent getHdcpStatus() { return new HdcpEvent(idrs); }
    }

    @Test
    public void connectionCallsCrossTheParcel() throws RemoteException {
        IBinder protocol = new Binder();
        CountingConnection stub = new CountingConnection(protocol);
        IConnection connection = IConnection.Stub.asInterface(remote(stub));
        assertNotSame(stub, connection);

        // Trace: pause returns 0 and the count becomes 1, so status is 4; pause returns 1 and the
        // count becomes 2; resume returns 0 and the count drops to 1.
        assertEquals(0, connection.pause());
        assertEquals(4, connection.getNetworkInfo().status);
        assertEquals(1, connection.pause());
        assertEquals(0, connection.resume());
        assertEquals(-5, connection.suspend());
        connection.forceIDR();
        connection.forceIDR();
        // Two forceIDR calls make idrs 2, which both getMuxerStats and getHdcpStatus pass back.
        assertEquals(2, connection.getMuxerStats().totalStreamRate);
        assertEquals(2, connection.getHdcpStatus().status);
        assertEquals(VIDEO.toString(), connection.getVideoFormat().toString());
        assertEquals(AUDIO.toString(), connection.getAudioFormat().toString());
        assertSame(protocol, connection.getProtocol());

        // A Connection registers its listener with the service, and crosses a Parcel as a binder
        // reference to the same remote connection.
        Connection wrapper = new Connection(connection, RuntimeEnvironment.getApplication());
        // Constructing the wrapper registers exactly one listener on the remote connection.
        assertEquals(1, stub.listeners.size());
        Parcel parcel = Parcel.obtain();
        wrapper.writeToParcel(parcel, 0);
        // The position is reset to 0 so that CREATOR reads from the start of what writeToParcel
        // wrote.
        parcel.setDataPosition(0);
        assertEquals(wrapper, Connection.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void protocolCrossesTheParcelAsBinderReferences() throws RemoteException {
        // Used only as a binder whose identity is checked after the Parcel crossing.
        IBinder extensions = new RecordingWfd();
        Protocol protocol = new Protocol(new IProtocol.Stub() {
            public String getName() { return "p"; }
            public VideoFormat getPreferredVideoFormat() { return null; }
            public void setPreferredVideoFormat(VideoFormat format) { }
            public AudioFormat getPreferredAudioFormat() { return null; }
            public void setPreferredAudioFormat(AudioFormat format) { }
            public void setEnabled(boolean enabled) { }
            public boolean isEnabled() { return false; }
            public List<IBinder> getConnections() { return new ArrayList<IBinder>(); }
            // The IProtocol and the constructor's extensions argument return this same binder.
            public IBinder getProtocolExtensions() { return extensions; }
        }, extensions, RuntimeEnvironment.getApplication());
        Parcel parcel = Parcel.obtain();
        protocol.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Protocol read = Protocol.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("p", read.getName());
        // The extensions binder comes back as the same object, and getName on the rebuilt Protocol
        // still answers p.
        assertSame(extensions, read.getProtocolExtensions());
    }
}
