/*
 * Checks Base64 on one line by default and in broken lines with option 8, and that decode reads
 * both back.
 */
package com.normetro.http.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base64 for headers (one line) and for the tunnel (option 8 breaks lines).
 */
@RunWith(RobolectricTestRunner.class)
public class Base64Test {

    @Test
    public void encodesOnOneLineUnlessAskedAndDecodesEither() {
        assertEquals("YWUkaM59x0YpbvG0", Base64.encodeBytes("admin:secret".getBytes()));
        // i * 7 wraps past 127, so the data covers negative bytes as well.
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        String line = Base64.encodeBytes(data);
        String lines = Base64.encodeBytes(data, 8);
        // 100 bytes make 34 groups of up to 3 bytes and 4 characters each: 136 characters and no
        // line break.
        assertEquals(136, line.length());
        // Option 8 puts a line break after the first 76 characters.
        assertTrue(lines, lines.startsWith(line.substring(0, 76) + "\n"));
        assertArrayEquals(data, Base64.decode(line));
        assertArrayEquals(data, Base64.decode(lines));
    }
}
