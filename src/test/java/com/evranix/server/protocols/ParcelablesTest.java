/*
 * Checks that the protocol value types survive a Parcel round trip. Each value goes through
 * roundTrip, which writes it, appends a marker int, rewinds and reads it back with the type's
 * CREATOR, and then expects the marker next. That catches a reader that takes more or less than
 * the writer put in. Most checks compare toString before and after, so a field is only covered if
 * toString prints it or the test asserts it directly. The last block rewrites a read
 * RenegotiationParameters and parses it with the component creators, which pins down its layout.
 */
package com.evranix.server.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.evranix.server.protocols.wfd.AuthenticationParameters;
import com.evranix.server.protocols.wfd.NegotiationParameters;
import com.evranix.server.protocols.wfd.RenegotiationParameters;
import com.evranix.server.protocols.wfd.SinkCapabilities;
import com.evranix.server.protocols.wfd.SinkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Job 14: each Parcelable reads back what it wrote, followed by the next value in the same Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelablesTest {

    /**
     * Sentinel written right after each value; reading this exact number back shows the creator
     * stopped where writeToParcel stopped.
     */
    private static final int MARK = 0x5a5a;

    /**
     * Generic over the creator, so callers get the read type without a cast while the value itself
     * only needs to be a Parcelable; writes always use flags 0.
     */
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.writeInt(MARK);
            // Rewinds to the start before reading; without it the creator would begin after the
            // marker and read nothing useful.
            parcel.setDataPosition(0);
            T read = creator.createFromParcel(parcel);
            // Whatever follows must still be in place, so the reader took exactly what was written.
            assertEquals(MARK, parcel.readInt());
            // The read copy is returned only after the marker check, so every caller gets the
            // alignment check for free.
            return read;
        } finally {
            // Recycling in finally returns the parcel to the pool even when an assertion inside
            // has thrown.
            parcel.recycle();
        }
    }

    /**
     * Fixes every argument except width and the codec block, so formats in one list are told apart
     * by width; the last argument is the transmissionRate that is asserted after a round trip.
     */
    private static VideoFormat video(int width, VideoFormat.CodecParameters codec) {
        return new VideoFormat(width, 720, 30000, 1001, 7000000, VideoFormat.CODEC_H_264,
                VideoFormat.STEREOSCOPIC_LEFT_RIGHT, codec, 14000000);
    }

    /**
     * Sets the three policies and capabilityFlags, so the toString comparison in the event loop
     * covers values the caller chose.
     */
    private static NegotiationParameters negotiation() {
        NegotiationParameters parameters = new NegotiationParameters();
        parameters.videoNegotiationPolicy = NegotiationParameters.VIDEO_NEGOTIATE_FPS_OR_LOWER_RESOLUTION_OR_HIGHER;
        parameters.audioNegotiationPolicy = NegotiationParameters.AUDIO_NEGOTIATE_CHANNEL_BITRATE_SAMPLE;
        parameters.qosPolicy = NegotiationParameters.QOS_POLICY_ADAPT_BITRATE;
        parameters.capabilityFlags = 9;
        return parameters;
    }

    @Test
    public void parcelablesReadBackWhatTheyWrote() {
        VideoFormat withBlock = video(1280, new VideoFormat.CodecH264(
                VideoFormat.CodecH264.PROFILE_CHP, VideoFormat.CodecH264.LEVEL_4_1));
        // Set after construction because the constructor does not take it, so the round trip also
        // covers a field filled in later.
        withBlock.slice_enc_params = 0x12;
        VideoFormat v = roundTrip(withBlock, VideoFormat.CREATOR);
        assertEquals(withBlock.toString(), v.toString());
        // The CodecH264 cast works only if the reader rebuilt the block as a CodecH264; profile
        // and level are checked directly, apart from the toString comparison.
        assertEquals(VideoFormat.CodecH264.PROFILE_CHP, ((VideoFormat.CodecH264) v.codecParameters).profile);
        assertEquals(VideoFormat.CodecH264.LEVEL_4_1, ((VideoFormat.CodecH264) v.codecParameters).level);

        // With no block, the default H.264 block (CBP, level 3.1) is written and read back.
        VideoFormat noBlock = roundTrip(video(1920, null), VideoFormat.CREATOR);
        assertEquals(14000000, noBlock.transmissionRate);
        assertEquals(VideoFormat.CodecH264.PROFILE_CBP, ((VideoFormat.CodecH264) noBlock.codecParameters).profile);
        assertEquals(VideoFormat.CodecH264.LEVEL_3_1, ((VideoFormat.CodecH264) noBlock.codecParameters).level);

        AudioFormat audio = new AudioFormat(48000, AudioFormat.CODEC_AAC, 128000, 2);
        SinkInfo sink = new SinkInfo("02:00:00:00:00:01", "TV", true, "edid", Arrays.asList(0, 1), false);
        // The list holds one format with an explicit block and one built with null, so both codec
        // cases are read back from inside a list.
        SinkCapabilities caps = roundTrip(new SinkCapabilities(sink, Arrays.asList(withBlock, video(640, null)),
                Arrays.asList(audio), 5), SinkCapabilities.CREATOR);
        assertEquals(sink.toString(), caps.getSinkInfo().toString());
        assertEquals(2, caps.getSupportedVideoFormats().size());
        assertEquals(withBlock.toString(), caps.getSupportedVideoFormats().get(0).toString());
        assertEquals(640, caps.getSupportedVideoFormats().get(1).width);
        assertEquals(audio.toString(), caps.getSupportedAudioFormats().get(0).toString());
        // Writing and reading the already read copy again must give the same text, so a second
        // trip adds and loses nothing.
        assertEquals(caps.toString(), roundTrip(caps, SinkCapabilities.CREATOR).toString());

        // Null SSID, available false and busy true: the opposite of the first sink, so the null
        // string and both booleans are shown to round trip in both states.
        SinkInfo busy = roundTrip(new SinkInfo("02:00:00:00:00:02", null, false, "e", Arrays.asList(1), true),
                SinkInfo.CREATOR);
        assertNull(busy.getSsid());
        assertEquals(false, busy.isAvailable());
        assertEquals(true, busy.isBusy());
        assertEquals(Arrays.asList(1), busy.getSupportedAuthenticationMethods());
        // A sink made empty describes itself, before and after the parcel.
        assertEquals(new SinkInfo().toString(), roundTrip(new SinkInfo(), SinkInfo.CREATOR).toString());

        // The wivu SinkInfo shares its simple name with the imported wfd SinkInfo, hence the fully
        // qualified name.
        com.evranix.server.protocols.wivu.SinkInfo wivu = new com.evranix.server.protocols.wivu.SinkInfo(
                "192.0.2.7", 5000, 5002, 1, 2);
        assertEquals(wivu.toString(), roundTrip(wivu, com.evranix.server.protocols.wivu.SinkInfo.CREATOR).toString());

        // Fields are assigned after the no-argument constructor, so the round trip carries values
        // set on the public fields.
        NetworkInfo network = new NetworkInfo();
        network.peerAddress = "02:00:00:00:00:01";
        network.status = 2;
        assertEquals(network.toString(), roundTrip(network, NetworkInfo.CREATOR).toString());

        // Types checked by toString alone, including the AudioFormat and NegotiationParameters
        // from above.
        Parcelable[] events = { new AudioStatus(3), new HdcpEvent(-1), new StreamEvent(1), new DisplayStatus(2),
                new ProtectionEvent(4), new FrameDropInfo(7, 250), new SourceVideoFormat(1920, 1080, 5, 1),
                new MuxerStats(7000, 128, 7128), audio, negotiation() };
        for (Parcelable event : events) {
            // Each class's static CREATOR is fetched by reflection so one loop serves every type;
            // a class without a static field of that name fails here.
            Parcelable.Creator<?> creator = (Parcelable.Creator<?>) ReflectionHelpers.getStaticField(event.getClass(), "CREATOR");
            assertEquals(event.toString(), roundTrip(event, creator).toString());
        }
        // Only the authentication method is compared, as the value built here sets nothing else.
        assertEquals(AuthenticationParameters.AUTHENTICATION_METHOD_PIN, roundTrip(new AuthenticationParameters(
                AuthenticationParameters.AUTHENTICATION_METHOD_PIN), AuthenticationParameters.CREATOR).getAuthenticationMethod());

        // The parameters are the video format followed by the audio format.
        RenegotiationParameters params = roundTrip(new RenegotiationParameters(withBlock, audio),
                RenegotiationParameters.CREATOR);
        // Parsing the rewritten parameters from position 0 with VideoFormat.CREATOR and then
        // AudioFormat.CREATOR lines up only if nothing comes before or between the two formats.
        Parcel parcel = Parcel.obtain();
        params.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(withBlock.toString(), VideoFormat.CREATOR.createFromParcel(parcel).toString());
        assertEquals(audio.toString(), AudioFormat.CREATOR.createFromParcel(parcel).toString());
        parcel.recycle();
    }
}
