/*
 * Feeds hand-built RTP packets into H264VideoRenderer in two ways. The Native* calls run on a
 * renderer with no format or surface and pull each assembled access unit back out with its time
 * stamp. The decode calls run on players built over a Robolectric ShadowMediaCodec decoder. That
 * decoder counts its configurations and rejects a released surface, and the players' size listener
 * records decoded widths, so restart and overflow cases show up as counts and widths. Every output
 * unit is expected to carry a 00 00 00 01 start code before each NAL unit.
 */
package com.elnotra.module.vpm.mediaplayer.video.h264;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The h264rtp library: RTP H.264 packets in, Annex-B access units with their time stamps out. In
 * Robolectric's sandbox, as the players load it: a JVM loads a JNI library in one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class DepacketizerTest {
    /**
     * Used only through the Native* calls and start, stop and decode, none of which here need a
     * format or surface.
     */
    private final H264VideoRenderer renderer = new H264VideoRenderer(null, null);

    /**
     * Codec and listener callbacks may write these from threads other than the test's, hence an
     * atomic counter and a copy-on-write list.
     */
    private final AtomicInteger configured = new AtomicInteger();
    private final List<Integer> widths = new CopyOnWriteArrayList<>();

    /**
     * 0x80 is RTP version 2 with no padding, extension or CSRCs. Byte 1 holds the marker bit over
     * payload type 96, followed by the big-endian sequence number and time stamp. SSRC bytes 8 to
     * 11 stay zero, so the payload starts at 12.
     */
    private static byte[] packet(int seq, int rtpTime, boolean marker, int... payload) {
        byte[] packet = new byte[12 + payload.length];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((marker ? 0x80 : 0) | 96);
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        for (int i = 0; i < 4; i++) packet[4 + i] = (byte) (rtpTime >> (24 - 8 * i));
        for (int i = 0; i < payload.length; i++) packet[12 + i] = (byte) payload[i];
        return packet;
    }

    private void input(int seq, int rtpTime, boolean marker, int... payload) {
        byte[] packet = packet(seq, rtpTime, marker, payload);
        renderer.NativeInput(packet, packet.length);
    }

    /**
     * A 64x64 player on a device whose H.264 decoder has input buffers of inputSize bytes and, as
     * a device's does, refuses a released Surface; widths hears the decoded sizes.
     */
    private H264VideoRenderer player(int inputSize) {
        // inputSize sets the decoder's input buffer size and 65536 its output size, and the codec
        // copies input to output unchanged.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(inputSize, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        if (!surface.isValid()) throw new IllegalArgumentException("The surface has been released");
                        configured.incrementAndGet();
                    }
                }));
        H264VideoRenderer player = new H264VideoRenderer(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64),
                new Surface(new SurfaceTexture(false)));
        player.setSizeListener((width, height) -> widths.add(width));
        return player;
    }

    /** Waits until the player's decoder has been configured count times. */
    private void awaitConfigured(int count) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, since configuration happens off the test thread.
        for (long end = System.currentTimeMillis() + 20000; configured.get() < count; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Decoder configured " + configured + " times, not " + count);
        }
    }

    /** The next access unit, or an empty array; its time stamp (µs) goes to times[0]. */
    private byte[] output(long[] times) {
        // NativeOutputSize is 0 when no unit is ready, and then nothing is read and times keeps
        // its old value.
        byte[] unit = new byte[renderer.NativeOutputSize()];
        if (unit.length > 0) times[0] = renderer.NativeOutput(unit);
        return unit;
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void singleStapAAndFuAUnitsBecomeAnnexB() {
        renderer.NativeOpen();
        long[] time = new long[1];
        // A single NAL unit, 0x65 (type 5), passes through behind a start code, and the 90 kHz
        // time 9000 becomes 9000 / 90000 s = 100000 µs.
        input(1, 9000, true, 0x65, 1, 2, 3);
        assertArrayEquals(bytes(0, 0, 0, 1, 0x65, 1, 2, 3), output(time));
        assertEquals(100000, time[0]);
        // STAP-A: two NAL units with 16-bit sizes
        input(2, 18000, true, 0x78, 0, 2, 0x67, 0xAA, 0, 2, 0x68, 0xBB);
        // 0x78 is NRI 3 with type 24; the 16-bit sizes are dropped and each unit gets its own
        // start code.
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0xAA, 0, 0, 0, 1, 0x68, 0xBB), output(time));
        // FU-A: start, middle and end fragments of one IDR slice; the header is rebuilt
        input(3, 27000, false, 0x7C, 0x85, 1, 2);
        input(4, 27000, false, 0x7C, 0x05, 3);
        // Nothing is output before the end fragment arrives.
        assertEquals(0, renderer.NativeOutputSize());
        // 0x45 sets the end bit, the fragments' data 1 2, 3 and 4 are joined after 0x65, and 27000
        // gives 300000 µs.
        input(5, 27000, true, 0x7C, 0x45, 4);
        assertArrayEquals(bytes(0, 0, 0, 1, 0x65, 1, 2, 3, 4), output(time));
        assertEquals(300000, time[0]);
        renderer.NativeClose();
    }

    @Test
    public void unitWithALostFragmentIsDropped() {
        renderer.NativeOpen();
        long[] time = new long[1];
        // Sequence 11 is missing between these fragments, so the whole unit is discarded rather
        // than output with a gap.
        input(10, 9000, false, 0x7C, 0x85, 1, 2);
        input(12, 9000, true, 0x7C, 0x45, 4);
        assertEquals(0, renderer.NativeOutputSize());
        // A new time stamp closes the unit before it, even without a marker
        input(13, 18000, false, 0x41, 7);
        // Unit 13 at 18000 (200000 µs) comes out first, then unit 14, which its marker closes.
        input(14, 27000, true, 0x41, 8);
        assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 7), output(time));
        assertEquals(200000, time[0]);
        // Compared as strings so that a failure prints both arrays.
        assertEquals(Arrays.toString(bytes(0, 0, 0, 1, 0x41, 8)), Arrays.toString(output(time)));
        renderer.NativeClose();
    }

    @Test
    public void packetAfterStopIsDropped() {
        // decode after stop must return without throwing, and the test asserts nothing beyond
        // that.
        renderer.start();
        renderer.stop();
        renderer.decode(ByteBuffer.wrap(packet(1, 9000, true, 0x65, 1, 2, 3)));
    }

    @Test
    public void restartedPlayerDecodesIntoItsSurfaceAgain() throws Exception {
        H264VideoRenderer player = player(65536);
        player.start();
        awaitConfigured(1);
        player.stop();
        // The second configuration succeeds only if the surface is still valid, because
        // onConfigured throws on a released one.
        player.start();
        awaitConfigured(2);
        // The listener is set again after the restart, and widths must then hold a single 64 from
        // the 64x64 format.
        player.setSizeListener((width, height) -> widths.add(width));
        player.decode(ByteBuffer.wrap(packet(1, 9000, true, 0x65, 1, 2, 3)));
        assertEquals(Collections.singletonList(64), widths);
        player.stop();
    }

    @Test
    public void accessUnitLargerThanTheDecodersBufferIsDroppedAndDecodingGoesOn() throws Exception {
        H264VideoRenderer player = player(64);
        player.start();
        awaitConfigured(1);
        // A 200-byte unit, 204 bytes with its start code, cannot fit the 64-byte input buffers.
        int[] keyFrame = new int[200];
        keyFrame[0] = 0x65;
        player.decode(ByteBuffer.wrap(packet(1, 9000, true, keyFrame)));
        // The following 6-byte unit fits, and the single recorded width of 64 shows decoding went
        // on after the drop.
        player.decode(ByteBuffer.wrap(packet(2, 18000, true, 0x41, 7)));
        assertEquals(Collections.singletonList(64), widths);
        player.stop();
    }
}
