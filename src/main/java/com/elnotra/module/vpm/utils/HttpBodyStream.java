package com.elnotra.module.vpm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A body of JPEGs sent one after another without part headers, read without blocking: readFrame
 * takes what has arrived and returns a picture once one is whole. Also reads a single body to its
 * end through read(byte[]).
 */
public class HttpBodyStream extends MjpegInputStream {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private long bytesRead;

    public HttpBodyStream(InputStream in) {
        super(in);
    }

    /** Returns the next whole JPEG, or null while none is complete. */
    @Override
    public Bitmap readFrame() throws IOException {
        int available = available();
        if (available > 0) {
            byte[] chunk = new byte[Math.min(available, FRAME_MAX_LENGTH)];
            int n = read(chunk);
            pending.write(chunk, 0, n);
            bytesRead += n;
        }
        byte[] data = pending.toByteArray();
        int start = indexOf(data, (byte) 0xD8, 0);
        int end = start < 0 ? -1 : indexOf(data, (byte) 0xD9, start + 2);
        if (end < 0) {
            if (data.length > FRAME_MAX_LENGTH) throw new IOException("No frame in " + data.length + " bytes");
            return null;
        }
        // The bytes after the picture start the next one
        pending.reset();
        pending.write(data, end + 1, data.length - end - 1);
        return BitmapFactory.decodeByteArray(data, start - 1, end + 2 - start);
    }

    /** Index of the second byte of the marker 0xFF marker, or -1. */
    private static int indexOf(byte[] data, byte marker, int from) {
        for (int i = Math.max(from, 1); i < data.length; i++) {
            if (data[i] == marker && data[i - 1] == (byte) 0xFF) return i;
        }
        return -1;
    }

    /** Bytes taken since the last call, whole pictures or not. */
    @Override
    public long takeBytesRead() {
        long result = bytesRead;
        bytesRead = 0;
        return result;
    }
}
