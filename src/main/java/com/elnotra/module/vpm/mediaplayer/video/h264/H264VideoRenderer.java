package com.elnotra.module.vpm.mediaplayer.video.h264;

import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.elnotra.module.vpm.renderer.FrameHandler;
import com.elnotra.module.vpm.renderer.VideoReceiver;

import java.nio.ByteBuffer;

/**
 * Feeds RTP packets to the native "h264rtp" depacketizer and passes each H264 access unit it
 * returns to an H264Decoder that renders to the given Surface.
 */
public class H264VideoRenderer implements VideoReceiver {
  private final static String TAG = H264VideoRenderer.class.getName();
  private boolean verbose = false;
  private int inputSize, outputSize;
  private byte[] inputBuffer, outputBuffer;
  private final static int DEFAULT_BUFFER_SIZE = 4000;
  private H264Decoder decoder;
  private Surface surface;
  private final static double DEFAULT_FRAME_RATE = 15.0;
  /**
   * 33333 us is one frame at 30 fps; frameRateRunnable replaces it with a value from the format's
   * frame rate.
   */
  private int frameDurationUs = 33333;
  private long timestamp = 0;
  private MediaFormat format;
  private Thread decodeThread;
  private boolean started = false;

  static {
    System.loadLibrary("h264rtp");
  }

  public native void NativeOpen();
  public native void NativeInput(byte[] input, int size);
  public native int NativeOutputSize();
  public native long NativeOutput(byte[] output);
  public native void NativeClose();

  public H264VideoRenderer(MediaFormat format, Surface surface) {
    this.format = format;
    this.surface = surface;

    decoder = new H264Decoder();
  }

  @Override
  public void start() {
    // A repeated start while running does nothing; stop clears the flag so start can reopen the
    // native side.
    if (started) return;
    NativeOpen();

    // Start the RTP depacketizer
    inputBuffer = new byte[DEFAULT_BUFFER_SIZE];
    started = true;

    if (decodeThread == null) {
      // Create the decoding thread
      decodeThread = new Thread(frameRateRunnable, "Decode Runnable");
      decodeThread.start();
    }
  }

  // Let the renderer know the desired size of the incoming video
  @Override
  public void setSizeListener(FrameHandler frameHandler) {
    decoder.setFrameHandler(frameHandler);
  }

  private Runnable frameRateRunnable = new Runnable() {

    @Override
    public void run() {
      try {
        if (format == null || !started) {
          // Data not ready yet
          return;
        }
        // Check frame rate
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          double fps = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : DEFAULT_FRAME_RATE;
          Log.d(TAG, "fps: " + fps);
          // At 15 fps this is 1000000 / 15 = 66666 us. A frame rate of 0 falls back to 15 fps
          // instead of dividing by zero.
          frameDurationUs = (int)(1000000 / ((fps != 0) ? fps : DEFAULT_FRAME_RATE));
          decoder.configure(format, surface);
        }

      } catch (Exception e) {
        if (verbose) Log.w(TAG, "Could not open H264 depacketizer: " + e, e);
      }
    }
  };

  @Override
  public synchronized void decode(ByteBuffer buf) {
    // A packet before start or after stop is dropped
    if (!started) return;
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

    // Copies from buf.array(), so buf must be backed by an accessible array.
    inputSize = buf.limit() - buf.position();

    // Grow the buffer before copying a packet larger than it
    if (inputSize > inputBuffer.length) {
      inputBuffer = new byte[inputSize];
    }

    // Copy buffer 
    System.arraycopy(buf.array(), buf.position(), inputBuffer, 0, inputSize);

    // Push data for depacketization
    if (inputSize > 0) {
      NativeInput(inputBuffer, inputSize);

      // Pop and decode all H264 Access Units
      while (true) {
        outputSize = NativeOutputSize();
        if (outputSize <= 0) break;

        // Give up after stopping
        if (!started) break;

        // Check the Access Unit buffer
        if (outputBuffer == null) {
          // The buffer only grows; outputSize, not its length, marks the valid bytes.
          outputBuffer = new byte[outputSize];
        } else if (outputBuffer.length < outputSize) {
          outputBuffer = new byte[outputSize];
        }

        // Pop Access Unit
        timestamp = NativeOutput(outputBuffer);

        // Decode Access Unit
        if (this.decoder != null) {
          this.decoder.decode(outputBuffer, outputSize, timestamp);
          timestamp += frameDurationUs;
        }
      }
    }
  }

  @Override
  public synchronized void stop() {
    // Waits for a decode on another thread to finish; later packets are dropped.
    started = false;

    if (inputBuffer != null) {
      inputBuffer = null;
    }

    if (decodeThread != null) {
      decodeThread.interrupt();
      decodeThread = null;
    }

    if (decoder != null) {
      decoder.release();
    }

    // Free the Access Unit buffer
    if (outputBuffer != null) {
      outputBuffer = null;
    }

    timestamp = 0;

    // Free RTP buffers and close the H264 depacketizer
    NativeClose();
  }

  // Get video height.
  @Override
  public int getHeight() {
    return (decoder != null) ? decoder.getHeight() : 0;
  }

  // Get video width.
  @Override
  public int getWidth() {
    return (decoder != null) ? decoder.getWidth() : 0;
  }
}
