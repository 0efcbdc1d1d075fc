/*
 * Pulls JPEG frames one by one from a multipart MJPEG byte stream and decodes each into a Bitmap.
 * The stream is buffered large enough for one whole frame, so readFrame can mark, scan ahead for
 * the start-of-image marker, reset, and read the part header in front of it. The frame length
 * comes from the header's Content-Length, or else from scanning for the end-of-image marker. The
 * stream is then rewound, the header skipped, and the frame read and decoded, while takeBytesRead
 * reports the bytes consumed since its last call.
 */
package com.elnotra.module.vpm.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream {
	private static final String TAG = "MjpegInputStream";

	private final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8};
	private final byte[] EOI_MARKER = {(byte) 0xFF, (byte) 0xD9};
	private final String CONTENT_LENGTH = "Content-Length";

	private final static int HEADER_MAX_LENGTH = 100;
    protected final static int FRAME_MAX_LENGTH = 120000 + HEADER_MAX_LENGTH;

	private int mContentLength = -1;

	private long mBytesRead;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
	}

	/**
	 * Consumes bytes and returns the count read up to and including the sequence's last byte, so a
	 * marker at offsets 5 and 6 gives 7; returns -1 after FRAME_MAX_LENGTH bytes without a match.
	 */
	private int getEOF(DataInputStream in, byte[] sequence) throws IOException {
		int seqIndex = 0;
		byte c;
        int startIndex = 0;
        while (startIndex < FRAME_MAX_LENGTH) {
			c = (byte) in.readUnsignedByte();
			if (c == sequence[seqIndex]) {
				seqIndex++;
				if (seqIndex == sequence.length) return startIndex + 1;
			} else {
				seqIndex = 0;
			}
            startIndex++;
        }
		return -1;
	}

	/**
	 * Properties accepts "Content-Length: 1234" lines; if the key is missing, parseInt gets null
	 * and throws NumberFormatException, which readFrame uses to fall back to the scan.
	 */
	private int parseContentLength(byte[] headerBytes) throws IOException {
		ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
		Properties props = new Properties();
		props.load(headerIn);
		return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
	}

	private int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException {
		int startOfSequenceIndex = getEOF(in, sequence);
		// Subtracting the marker length gives the header length: a marker at offsets 40 and 41
		// yields 42 - 2 = 40.
		return startOfSequenceIndex < 0 ? -1 : startOfSequenceIndex - sequence.length;
	}

	public Bitmap readFrame() throws IOException {
		// The mark limit equals the buffer size, so reset stays valid however far the scan goes.
		mark(FRAME_MAX_LENGTH);
		int frameStartIndex = getStartOfSequence(this, SOI_MARKER);
		reset();
		if (frameStartIndex < 0) {
			throw new IOException("Start of frame not found");
		}
		byte[] header = new byte[frameStartIndex];
		readFully(header);

        /*
			If Content-Length is missing from the headers, parsing it throws NumberFormatException;
			fall back to searching for the end-of-image marker.
		 */

        try {
            mContentLength = parseContentLength(header);
        } catch (NumberFormatException e) {
            Log.e(TAG, "catch NumberFormatException hit", e);
            // Counted from the start-of-image marker, so the length covers both markers and the
            // image between them.
            mContentLength = getEOF(this, EOI_MARKER);
        }

        // Back to the mark, before the header, which is why the header is skipped again below.
        reset();
		if (mContentLength < 0 || mContentLength > FRAME_MAX_LENGTH) {
			throw new IOException("Invalid frame length: " + mContentLength);
		}
		byte[] frameData = new byte[mContentLength];
		skipBytes(frameStartIndex);
		readFully(frameData);
		// Counts header plus frame bytes.
		mBytesRead += frameData.length + frameStartIndex;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;

		return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData), null, options);
	}

	public long takeBytesRead() {
		long result = mBytesRead;
		mBytesRead = 0;
		return result;
	}
}
