/*
 * Checks two media helpers: G711Encoder.encode against a table of µ-law codes, and two frame
 * readers that turn bytes into Bitmaps. MjpegInputStream reads a multipart body built in memory
 * from small generated JPEGs. HttpBodyStream reads bare JPEG bytes that arrive through a pipe in
 * pieces. Both are asked for frames with readFrame, and each reports the bytes it has consumed
 * through takeBytesRead, which the pipe test shows counting from the previous take.
 */
package com.elnotra.module.vpm.utils;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** µ-law encoding, and MJPEG frames read with and without Content-Length. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    /**
     * Encodes an all-black picture 8 pixels high as JPEG, so that a decoded frame can be told
     * apart by its width alone.
     */
    private static byte[] jpeg(int width) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, 8, BufferedImage.TYPE_INT_RGB), "jpg", bytes);
        return bytes.toByteArray();
    }

    /**
     * Builds one multipart part: the "--frame" boundary, a Content-Type line, any extra header
     * lines, the blank line, the picture, and a closing CRLF.
     */
    private static byte[] part(String headers, byte[] jpeg) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(("--frame\r\nContent-Type: image/jpeg\r\n" + headers + "\r\n").getBytes());
        bytes.write(jpeg);
        bytes.write("\r\n".getBytes());
        return bytes.toByteArray();
    }

    @Test
    public void muLawEncodesSegmentsSignAndClips() {
        // Samples past the 16-bit range, 100000 and -100000, must give the same codes as 32767 and
        // -32768, which shows the input is clipped.
        int[] samples = {0, -1, 100, -100, 1000, 32767, -32768, 100000, -100000};
        // Each pair of opposite samples differs only in the top bit, for example 0xF2 for 100 and
        // 0x72 for -100.
        int[] codes = {0xFF, 0x7F, 0xF2, 0x72, 0xCE, 0x80, 0x00, 0x80, 0x00};
        for (int i = 0; i < samples.length; i++) {
            // The message names the sample, so a failure shows which entry of the table broke.
            assertEquals("sample " + samples[i], (byte) codes[i], G711Encoder.encode(samples[i]));
        }
    }

    @Test
    public void mjpegFramesWithAndWithoutContentLength() throws IOException {
        // The widths 16 and 24 tell the first frame from the second once they are decoded.
        byte[] first = jpeg(16), second = jpeg(24);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(part("Content-Length: " + first.length + "\r\n", first));
        body.write(part("", second));
        // The third part declares a length far beyond the picture and beyond the reader's limit,
        // so reading it must fail.
        body.write(part("Content-Length: 999999\r\n", first));
        MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(body.toByteArray()));
        Bitmap frame = in.readFrame();
        assertEquals(16, frame.getWidth());
        // A part built with an empty picture is exactly the header block plus the trailing CRLF,
        // and the minus 2 removes that CRLF.
        long header = part("Content-Length: " + first.length + "\r\n", new byte[0]).length - 2;
        // After the first frame the reader has consumed the headers and the declared picture
        // bytes, and nothing of the CRLF that follows them.
        assertEquals(header + first.length, in.takeBytesRead());
        // The second part has no Content-Length, so the reader must find where the picture ends
        // without it.
        assertEquals(24, in.readFrame().getWidth());
        try {
            in.readFrame();
            fail("a frame longer than the limit is read");
        } catch (IOException expected) {
        }
    }

    @Test
    public void httpBodyStreamGivesAFrameOnceWhole() throws IOException {
        // A pipe buffer of 65536 bytes lets the test write each piece before the reader asks for
        // it, with no second thread.
        byte[] picture = jpeg(16);
        PipedOutputStream camera = new PipedOutputStream();
        HttpBodyStream in = new HttpBodyStream(new PipedInputStream(camera, 65536));
        camera.write(picture, 0, 100);
        // 100 bytes are not a whole picture, so the reader gives null rather than a frame.
        assertNull(in.readFrame());
        assertEquals(100, in.takeBytesRead());
        camera.write(picture, 100, picture.length - 100);
        // Ten bytes of a next picture follow the first, so the reader has to stop at the end of
        // one picture.
        camera.write(picture, 0, 10);
        assertEquals(16, in.readFrame().getWidth());
        // The count starts again after the previous take: the last picture.length - 100 bytes plus
        // the 10 extra bytes.
        assertEquals(picture.length - 100 + 10, in.takeBytesRead());
        // The ten leftover bytes are still not a whole picture.
        assertNull(in.readFrame());
    }
}
