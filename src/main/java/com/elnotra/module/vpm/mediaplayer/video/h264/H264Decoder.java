package com.elnotra.module.vpm.mediaplayer.video.h264;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.elnotra.module.vpm.renderer.FrameHandler;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps a MediaCodec "video/avc" decoder that renders straight to a Surface. Needs API 16 or
 * later; on older versions every method does nothing.
 */
class H264Decoder {
  private final static String TAG = "H264Decoder";
  private static boolean verbose = false;

  // Default timeout for MediaCodec
  private static final long DEQUEUE_TIMEOUT_US = 150000;

  // MediaCodec instance
  private MediaCodec codec = null;

  // MediaCodec InputBuffers
  private ByteBuffer[] inputBuffers = null;

  // MediaCodec output buffer info
  private MediaCodec.BufferInfo bufferInfo = null;

  private Surface surface = null;

  private ByteBuffer inputBuffer;
  private int inputIndex, outputIndex; 
  private int width, height;
  private boolean started = false;

  private FrameHandler frameHandler;

  /**
   * Returns 1 on success and -1 below API 16. If codec creation throws, started is already true
   * but codec stays null, so decode does nothing.
   */
  public int configure(MediaFormat format, Surface surface) throws IOException {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      started = true;

      bufferInfo = new MediaCodec.BufferInfo();
      this.surface = surface;

      codec = MediaCodec.createDecoderByType("video/avc");
      codec.configure(format, this.surface, null, 0);
      codec.start();

      // Store MediaCodec InputBuffers before Lollipop
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        // From API 21 each buffer is fetched by index in decode instead.
        inputBuffers = codec.getInputBuffers();
      }

      // Success
      return 1;            
    } else {
      // Must set up with API 16 or later
      return -1;
    }
  }

  // Free the video decoder.
  public void release() {
    try {
      if (started == false) {
        return;
      }

      started = false;

      if (inputBuffers != null) {
        inputBuffers = null;
      }

      if (bufferInfo != null) {
        bufferInfo = null;
      }

      // The Surface handed to configure stays with the caller, who may configure with it again.
      if (surface != null) {
        surface = null;
      }

      if (frameHandler != null) {
        frameHandler = null;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && codec != null) {
        // A codec whose stop fails (error state) is still released
        try {
          codec.stop();
        } finally {
          codec.release();
          codec = null;
        }
      }
    } catch (IllegalStateException e) {
      if (verbose) Log.w(TAG, "Could not close the video decoder properly: " + e);
    }
  }

  // Let us know the desired size of the incoming video
  public void setFrameHandler(FrameHandler frameHandler) {
    this.frameHandler = frameHandler;
  }

  // Decode an access unit
  public void decode(byte[] buffer, int length, long timestamp) {
    if (codec != null && started && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      try {

        // Try to obtain an input buffer
        inputIndex = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);

        // Check if we obtained an input buffer
        if (inputIndex >= 0) {

          // We got a valid input buffer
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            inputBuffer = codec.getInputBuffer(inputIndex);
          } else {
            inputBuffer = inputBuffers[inputIndex];
          }

          // clear resets position and limit so put writes from 0. An access unit larger than the
          // buffer's capacity is dropped: the buffer goes back to the codec empty.
          inputBuffer.clear();

          // Copy the access unit to the input buffer
          if (length > inputBuffer.capacity()) length = 0;
          inputBuffer.put(buffer, 0, length);

          // Reset the position again before queueing
          inputBuffer.rewind();

          // Submit the access unit for decoding
          codec.queueInputBuffer(inputIndex, 0, length, timestamp, 0);

        }

        // Get index of next output buffer
        outputIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);

        // Post decoding steps
        switch (outputIndex) {
          case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
            if (verbose) Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
            break;
          case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
            // Notify decoded frame size when format changes
            if (frameHandler != null) {
              MediaFormat newFormat = codec.getOutputFormat();
              // Width and height update only when a frameHandler is set; otherwise the getters
              // keep returning 0.
              width = newFormat.getInteger(MediaFormat.KEY_WIDTH);
              height = newFormat.getInteger(MediaFormat.KEY_HEIGHT);
              frameHandler.onSizeChanged(width, height);
            }
            if (verbose) Log.v(TAG, "New frame format " + codec.getOutputFormat());
            break;
          case MediaCodec.INFO_TRY_AGAIN_LATER:
            if (verbose) Log.d(TAG, "dequeueOutputBuffer timed out!");
            break;
          default:
            // Display output buffer by rendering it to the Surface
            if (outputIndex >= 0) {
              // true renders the buffer to the Surface.
              codec.releaseOutputBuffer(outputIndex, true);
            }
            break; 
        }
      } catch (IllegalStateException e) {
        if (verbose) Log.w(TAG, "Could not decode video frame: " + e);
      } 
    }
  }

  // Get video height.
  public int getHeight() {
    return height;
  }

  // Get video width.
  public int getWidth() {
    return width;
  }
}
