package com.elnotra.module.vpm.mediaplayer.video.h264;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The h264rtp library: RTP H.264 packets in, Annex-B access units with their time stamps out. In
 * Robolectric's sandbox, as the players load it: a JVM loads a JNI library in one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class DepacketizerTest {
    private final H264VideoRenderer renderer = new H264VideoRenderer(null, null);

    private void input(int seq, int rtpTime, boolean marker, int... payload) {
        byte[] packet = new byte[12 + payload.length];
        packet[0] = (byte) 0x80;
        packet[1] = (byte) ((marker ? 0x80 : 0) | 96);
        packet[2] = (byte) (seq >> 8);
        packet[3] = (byte) seq;
        for (int i = 0; i < 4; i++) packet[4 + i] = (byte) (rtpTime >> (24 - 8 * i));
        for (int i = 0; i < payload.length; i++) packet[12 + i] = (byte) payload[i];
        renderer.NativeInput(packet, packet.length);
    }

    /** The next access unit, or an empty array; its time stamp (µs) goes to times[0]. */
    private byte[] output(long[] times) {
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
        input(1, 9000, true, 0x65, 1, 2, 3);
        assertArrayEquals(bytes(0, 0, 0, 1, 0x65, 1, 2, 3), output(time));
        assertEquals(100000, time[0]);
        // STAP-A: two NAL units with 16-bit sizes
        input(2, 18000, true, 0x78, 0, 2, 0x67, 0xAA, 0, 2, 0x68, 0xBB);
        assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0xAA, 0, 0, 0, 1, 0x68, 0xBB), output(time));
        // FU-A: start, middle and end fragments of one IDR slice; the header is rebuilt
        input(3, 27000, false, 0x7C, 0x85, 1, 2);
        input(4, 27000, false, 0x7C, 0x05, 3);
        assertEquals(0, renderer.NativeOutputSize());
        input(5, 27000, true, 0x7C, 0x45, 4);
        assertArrayEquals(bytes(0, 0, 0, 1, 0x65, 1, 2, 3, 4), output(time));
        assertEquals(300000, time[0]);
        renderer.NativeClose();
    }

    @Test
    public void unitWithALostFragmentIsDropped() {
        renderer.NativeOpen();
        long[] time = new long[1];
        input(10, 9000, false, 0x7C, 0x85, 1, 2);
        input(12, 9000, true, 0x7C, 0x45, 4);
        assertEquals(0, renderer.NativeOutputSize());
        // A new time stamp closes the unit before it, even without a marker
        input(13, 18000, false, 0x41, 7);
        input(14, 27000, true, 0x41, 8);
        assertArrayEquals(bytes(0, 0, 0, 1, 0x41, 7), output(time));
        assertEquals(200000, time[0]);
        assertEquals(Arrays.toString(bytes(0, 0, 0, 1, 0x41, 8)), Arrays.toString(output(time)));
        renderer.NativeClose();
    }
}
