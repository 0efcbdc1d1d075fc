/*
 * Plays an RTSP stream by running the request and reply exchange over one TCP socket and passing
 * the media settings it parses to an H.264 video renderer and a PCM audio renderer. start() resets
 * any earlier session and queues openUrl on a single-thread executor. That task connects, sends
 * DESCRIBE, collects track ids and transports from the SDP in the reply, then sets up video and
 * audio one at a time and sends PLAY. A Timer queues OPTIONS keep-alives onto the same executor,
 * and reset writes TEARDOWN on whichever thread calls it. setConfig must run before configure,
 * because both parse steps write into the MediaFormat that setConfig creates.
 */
package com.elnotra.module.vpm.rtsp;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;

import com.elnotra.module.vpm.audio.PcmAudioRenderer;
import com.elnotra.module.vpm.renderer.FrameHandler;
import com.elnotra.module.vpm.render.MediaSource;
import com.elnotra.module.vpm.mediaplayer.video.h264.H264VideoRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inherits dataSource, debug, videoSink and audioSink from StreamSession; this class creates both
 * sinks and reads dataSource in start().
 */
class RtspClient extends StreamSession {

  private static final String PAUSE_METHOD = "PAUSE";

  private static final String TEARDOWN_METHOD = "TEARDOWN";

  public static final String ATTR_CONTROL = "a=control";

  public static final String ATTR_FMTP = "a=fmtp";

  public static final String ATTR_PTIME = "a=ptime";

  public static final String ATTR_FRAMERATE = "a=framerate";

  public static final String ATTR_RTPMAP = "a=rtpmap";

  /**
   * Request kinds accepted by sendCommand, which maps each one to its send method and runs it on
   * the executor.
   */
  static enum Method {

    DESCRIBE, OPTIONS, SETUP, PLAY, PAUSE, TEARDOWN
  }

  /**
   * NONE before start and after reset, INIT from start and connectSocket, PLAYING after a 200
   * reply to sendPlay, and CLOSED from stop, which makes sendRequest and readStatusCode return
   * without touching the socket.
   */
  static enum State {
    NONE, INIT, PLAYING, CLOSED
  }

  private static final String TAG = "RtspClient";

  private static final String RTSP_VERSION = "RTSP/1.0";

  /**
   * Every SETUP offers the pair 9000-9001, for the video track and for the audio track alike.
   */
  private static final int CLIENT_RTP_PORT = 9000;

  /**
   * Used when the URL gives no :port after the host.
   */
  private static final int RTSP_DEFAULT_PORT = 554;

  private static final String PCM_CODEC = "PCM";

  private static final String DESCRIBE_METHOD = "DESCRIBE";

  private static final String OPTIONS_METHOD = "OPTIONS";

  private static final String SETUP_METHOD = "SETUP";

  private static final String PLAY_METHOD = "PLAY";

  private static String URL_PREFIX = "rtsp://";

  private final String LINE_END = "\r\n";

  /**
   * The first keep-alive OPTIONS goes out 10 s after connecting, then one every 54 s at a fixed
   * rate.
   */
  private final int INITIAL_DELAY_MS = 10 * 1000;

  private final int KEEP_ALIVE_PERIOD_MS = 54 * 1000;

  protected String host;

  protected int port;

  protected String path;

  private MediaFormat mediaFormat;

  /**
   * Incremented before each request, SETUPs included, so the first request carries CSeq: 1; reset
   * sets it back to 0.
   */
  private int cseq;

  /**
   * Taken from the Session header of a 200 reply and sent with each later request; while null the
   * header is left out.
   */
  private String sessionId;

  /**
   * Set once the SETUP for that track has been written; sendSetup uses these flags to pick the
   * next track and to know when to send PLAY.
   */
  private boolean videoSetup = false;

  private boolean audioSetup = false;

  private int pendingSetups = 0;

  /**
   * Set when the DESCRIBE reply has an m=audio line; without it the audio track is never set up.
   */
  private boolean hasAudio;

  private Socket socket;

  private InputStream input;

  private OutputStream output;

  private KeepAliveTask keepAliveTask;

  private Timer timer;

  /**
   * Control id from the SDP, e.g. 1 from a=control:trackID=1; an empty id means that track gets no
   * SETUP.
   */
  private String videoTrackId;

  private String audioTrackId;

  /**
   * Transport profile from the third token of the m= line, e.g. RTP/AVP from m=video 0 RTP/AVP 96.
   */
  private String videoTransport;

  private String audioTransport;

  /**
   * 96 in that example; -1 while the m= line has no fourth token.
   */
  private int videoPayloadType = -1;

  private int audioPayloadType = -1;

  /**
   * Set by the last control value parsed: useTrackUrl picks a trackID= or track= SETUP URL over
   * stream=, and useTrackKeyword picks track= over trackID=.
   */
  private boolean useTrackKeyword = false;

  boolean useTrackUrl = true;

  protected State state = State.NONE;

  /**
   * Each reply is taken from one read of at most 1024 bytes.
   */
  private byte[] readBuffer = new byte[1024];

  /**
   * Has one thread, so queued commands and keep-alives run one at a time in queue order; start
   * creates a fresh executor and reset shuts it down.
   */
  private ExecutorService executor;

  RtspClient() {

  }

  /**
   * Queues the send method for command on the executor, so the caller never blocks on the socket.
   * Once reset has shut down or cleared the executor, commands are dropped. Within this class only
   * the keep-alive task calls it, always with OPTIONS. Failures are logged only when debug is set.
   */
  private void sendCommand(final Method command) {
    if (executor == null || executor.isShutdown()) {

      return;
    }

    switch (command) {
      case OPTIONS:
        executor.execute(new Runnable() {

          public void run() {
            try {
              sendOptions();
            } catch (IOException e) {
              if (debug) {
                Log.w(TAG, "Error while sending OPTIONS command ", e);
              }
            }
          }
        });
        break;
      case DESCRIBE:
        executor.execute(new Runnable() {

          public void run() {
            try {
              sendDescribe();
            } catch (IOException | InterruptedException e) {
              if (debug) {
                Log.w(TAG, "Error while sending DESCRIBE command ", e);
              }
            }
          }
        });
        break;
      // SETUP and PLAY fall through to the following cases
      case SETUP:
        executor.execute(new Runnable() {

          public void run() {
            try {
              sendSetup();
            } catch (IOException | InterruptedException e) {
              if (debug) {
                Log.w(TAG, "Error while sending SETUP command ", e);
              }
            }
          }
        });
      case PLAY:
        executor.execute(new Runnable() {

          public void run() {
            try {
              sendPlay();
            } catch (IOException e) {
              if (debug) {
                Log.w(TAG, "Error while sending PLAY command ", e);
              }
            }
          }
        });
      case PAUSE:
        executor.execute(new Runnable() {

          public void run() {
            try {
              sendPause();
            } catch (IOException e) {
              if (debug) {
                Log.w(TAG, "Error while sending PAUSE command ", e);
              }
            }
          }
        });
        break;
      case TEARDOWN:
        executor.execute(new Runnable() {

          public void run() {
            try {
              sendTeardown();
            } catch (IOException e) {
              if (debug) {
                Log.w(TAG, "Error while sending TEARDOWN command ", e);
              }
            }
          }
        });
        break;
    }
  }

  /**
   * Runs on the Timer thread and only queues OPTIONS, so keep-alives write to the socket on the
   * executor thread, in turn with the handshake.
   */
  private class KeepAliveTask extends TimerTask {

    public void run() {
      sendCommand(Method.OPTIONS);
    }
  }


  /**
   * Replaces the audio renderer with a new PcmAudioRenderer and configures it from an rtpmap-like
   * string. Example: "97 PCM//16000/1" has PCM at index 3, becomes "PCM//16000/1", then
   * "PCM/16000/1", and its tokens give sample rate 16000 and 1 channel. The fields are parsed only
   * when other text comes before PCM.
   */
  private void parseAudioFormat(String pcmAudioFormat) {


    // Frees the previous renderer, so a repeated configure does not leave one running.
    releaseAudio();

    audioSink = new PcmAudioRenderer();


    try {

      if (pcmAudioFormat.contains(PCM_CODEC)) {
        int audioIndex = pcmAudioFormat.indexOf(PCM_CODEC);

        if (audioIndex > 0) {
          pcmAudioFormat = pcmAudioFormat.substring(audioIndex);

          String regex = "(//+)";
          pcmAudioFormat = pcmAudioFormat.replaceAll(regex, "/");

          StringTokenizer st = new StringTokenizer(pcmAudioFormat, "/");

          // Skips the PCM token itself.
          st.nextToken();
          int sampleRate = Integer.valueOf(st.nextToken());
          audioSink.setSampleRate(sampleRate);

          // the channel count is parsed but not used
          int channels = Integer.valueOf(st.nextToken());
          audioSink.setChannelConfig(AudioFormat.CHANNEL_OUT_MONO);
        }
      }
    } catch (Exception e) {
      // A missing or non-numeric field ends parsing here; the renderer keeps whatever was set
      // before the failure.
      if (debug) {
        Log.w(TAG, "Could not handle audio format: ", e);
      }
    }
    // Runs even when no PCM format was found, so a renderer with default settings still starts.
    audioSink.start();
  }

  /**
   * Stores the SDP frame rate in the shared MediaFormat as an int, so "29.97" becomes 29. A null
   * or non-numeric value, or a null mediaFormat because setConfig has not run, throws inside the
   * try and is only logged.
   */
  private void readFps(String videoFramerate) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        float fps = Float.valueOf(videoFramerate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int) fps);
      }
    } catch (Exception ex) {
      if (debug) Log.d(TAG, "ClientSession.readFps: Could not parse fps", ex);
    }
  }

  /**
   * Takes the H.264 SPS and PPS from the sprop-parameter-sets value: the Base64 items before and
   * after the first comma. Each is stored with a 00 00 00 01 start code in front, as csd-0 and
   * csd-1, the codec-specific data keys of MediaFormat. A 10-byte SPS becomes a 14-byte buffer.
   * Nothing is stored when there is no match or when the comma is missing or first.
   */
  private void parseSpropParameterSets(String videoFmtpAttribute) {
    // The value stops at the next semicolon or whitespace, so other fmtp parameters are not
    // included.
    Pattern paramStream = Pattern.compile("sprop-parameter-sets=([^;\\s]+)", Pattern.CASE_INSENSITIVE);
    Matcher m = paramStream.matcher(videoFmtpAttribute);

    byte[] startCodeBuffer = new byte[]{0x00, 0x00, 0x00, 0x01};

    if (m.find()) {
      String parameter = m.group(1);
      if (parameter != null) {

        String sprop[] = null;
        int commaIndex = parameter.indexOf(",");
        if (commaIndex > 0) {
          sprop = new String[2];
          sprop[0] = parameter.substring(0, commaIndex);
          // Everything after the first comma goes to the PPS, including any further commas.
          sprop[1] = parameter.substring(commaIndex + 1);

          byte[] spsBuffer = Base64.decode(sprop[0].getBytes(), Base64.NO_WRAP);
          byte[] ppsBuffer = Base64.decode(sprop[1].getBytes(), Base64.NO_WRAP);

          if (spsBuffer != null && ppsBuffer != null) {
            byte[] spsWithHeader = new byte[spsBuffer.length + startCodeBuffer
                .length];
            byte[] ppsWithHeader = new byte[ppsBuffer.length + startCodeBuffer
                .length];

            System.arraycopy(startCodeBuffer, 0, spsWithHeader, 0, startCodeBuffer.length);
            System.arraycopy(spsBuffer, 0, spsWithHeader, startCodeBuffer.length, spsBuffer.length);

            System.arraycopy(startCodeBuffer, 0, ppsWithHeader, 0, startCodeBuffer.length);
            System.arraycopy(ppsBuffer, 0, ppsWithHeader, startCodeBuffer.length, ppsBuffer.length);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(spsWithHeader));
              mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(ppsWithHeader));
            }
          }
        }
      }
    }
  }

  /**
   * Creates the executor and queues the whole handshake on it. A failure to connect, a bad URL or
   * an interrupted handshake resets the session.
   */
  private void startSession(final String url) {


    executor = Executors.newSingleThreadExecutor();
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          openUrl(url);
        } catch (IOException | IllegalArgumentException | InterruptedException | NullPointerException e) {
          if (debug) Log.w(TAG, "Could not start RTSP thread: ", e);
          reset();
        }
      }
    });
  }

  private void openUrl(String url) throws IOException, InterruptedException {



    url = url.substring(url.indexOf(URL_PREFIX) + URL_PREFIX.length());

    int index = url.indexOf("/");

    String hostAddress = url;

    if (index != -1) {
      hostAddress = url.substring(0, index);
    }

    int colon = hostAddress.indexOf(':');

    if (colon != -1) {
      host = hostAddress.substring(0, colon);
      try {
        port = Integer.parseInt(hostAddress.substring(hostAddress.indexOf(':') + 1));
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Error: Port number is not a number");
      }
    } else {
      host = hostAddress;
      port = RTSP_DEFAULT_PORT;
    }

    // A URL ending in "/" gives an empty path, which sendRequest then leaves out; one without a
    // "/" after host and port gives none.
    path = (index == -1 || 1 + index > url.length()) ? null : url.substring(index + 1);

    connectSocket();

    // DESCRIBE runs synchronously, and on success it chains SETUP and PLAY, so the full handshake
    // finishes inside this one executor task.
    sendDescribe();
  }

  private void sendRequest(String type) throws IOException {

    if (state == State.CLOSED) {
      return;
    }

    Log.d(TAG, " Sending " + type + " command");

    // CSeq goes up even for requests whose reply is never read.
    cseq++;

    StringBuilder request = new StringBuilder(type);

    request.append(" ").append(URL_PREFIX).append(host).append(":").append(port).append("/");

    if (!TextUtils.isEmpty(path)) {
      request.append(path);
    }

    request.append(" ").append(RTSP_VERSION).append(" ").append(LINE_END);

    request.append("CSeq: ").append(cseq).append(LINE_END);

    if (!TextUtils.isEmpty(sessionId)) {
      request.append("Session: ").append(sessionId).append(LINE_END);
    }

    // The empty line ends the header block.
    request.append(LINE_END);

    output.write(request.toString().getBytes("UTF-8"));
    output.flush();
  }

  /**
   * Returns the second token of an a=control line split on whitespace, ';' and ':', so
   * a=control:trackID=1 gives trackID=1. A line with only one token throws NoSuchElementException,
   * which readStatusCode catches.
   */
  private String parseControlValue(String src) {

    StringTokenizer tokenizer = new StringTokenizer(src, " \t\n\r\f;:");
    String control = tokenizer.nextToken();

    control = tokenizer.nextToken();

    return control;
  }

  private void releaseAudio() {

    if (audioSink != null) {
      audioSink.release();
    }
  }

  /**
   * Removes the listener set by setFrameHandler before the renderer is stopped.
   */
  private void releaseVideo() {
    if (videoSink != null) {
      videoSink.setSizeListener(null);
      videoSink.stop();
    }
  }

  /**
   * TEARDOWN goes out before the socket closes. A TEARDOWN that cannot be written (no connection,
   * or a dropped one) still lets the close steps run; the fields below are cleared anyway.
   */
  private void reset() {
    // Skipped in state NONE, so a client that was never started or has already been reset sends
    // nothing.
    if (state != State.NONE) try {
      try {
        sendTeardown();
      } catch (Exception e) {
        if (debug) Log.w(TAG, "Could not send TEARDOWN: ", e);
      }
      // Closing the socket also makes a read blocked on the executor thread throw, which ends that
      // task.
      if (socket != null) {
        socket.close();
        socket = null;
      }
      // Cancelling the timer stops any further OPTIONS from being queued.
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
      // shutdownNow interrupts a running task, ending the 20 ms sleep in sendSetup, and drops
      // queued commands; after this, sendCommand sees null and returns.
      if (executor != null) {
        executor.shutdownNow();
        executor = null;
      }
    } catch (Exception e) {
      if (debug) Log.w(TAG, "Could not close server socket: ", e);
    }
    state = State.NONE;
    host = null;
    port = 0;
    path = null;
    audioSetup = videoSetup = false;
    cseq = 0;
    videoTransport = audioTransport = null;
    videoPayloadType = audioPayloadType = -1;
    sessionId = null;
    pendingSetups = 0;
    hasAudio = false;
    // dataSource is cleared too, which is why start saves the URL before calling reset.
    dataSource = null;
  }

  /**
   * Opens the blocking TCP connection and both streams, logging each failure and rethrowing it so
   * openUrl stops. State becomes INIT, and the keep-alive timer starts, only once both streams
   * exist.
   */
  private void connectSocket() throws IOException {

    try {
      InetAddress serverAddress = InetAddress.getByName(host);
      socket = new Socket(serverAddress, port);
    } catch (UnknownHostException e) {
      if (debug) Log.w(TAG, "Could not find host", e);
      throw e;
    } catch (IOException e) {
      if (debug) Log.w(TAG, "Could not establish socket", e);
      throw e;
    }

    try {
      input = socket.getInputStream();
    } catch (IOException e) {
      if (debug) Log.w(TAG, "Could not create buffer to read from server: ", e);
      throw e;
    }

    try {
      output = socket.getOutputStream();
    } catch (IOException e) {
      if (debug) Log.w(TAG, "Could not create buffer to write to server: ", e);
      throw e;
    }

    state = State.INIT;

    timer = new Timer();
    keepAliveTask = new KeepAliveTask();
    timer.scheduleAtFixedRate(keepAliveTask, INITIAL_DELAY_MS, KEEP_ALIVE_PERIOD_MS);
  }

  private void sendTeardown() throws IOException {
    sendRequest(TEARDOWN_METHOD);
  }

  /**
   * Reading the reply also parses its SDP into track ids and transports, which sendSetup needs.
   * Any status other than 200 stops the handshake here, and no SETUP is sent.
   */
  private void sendDescribe() throws IOException, InterruptedException {
    sendRequest(DESCRIBE_METHOD);
    int statusCode = readStatusCode();
    if (statusCode != 200) {
      Log.w(TAG, "Invalid Server Response");
    } else {
      Log.d(TAG, "Describe Request succeeded");
      sendSetup();
    }
  }

  private void sendOptions() throws IOException {
    sendRequest(OPTIONS_METHOD);
  }

  /**
   * Reads the PLAY reply and moves state to PLAYING only on 200; any other code leaves the state
   * unchanged.
   */
  private void sendPlay() throws IOException {
    sendRequest(PLAY_METHOD);
    int statusCode = readStatusCode();
    if (statusCode != 200) {

      Log.w(TAG, "Invalid Server Response");
    } else {
      Log.d(TAG, "Starting playback - Starting Timer event");

      state = State.PLAYING;
    }
  }

  private void sendPause() throws IOException {
    sendRequest(PAUSE_METHOD);
  }

  // Sets up one track per call and recurses until all tracks are set up, then sends PLAY.
  private void sendSetup() throws IOException, InterruptedException {
    // Setup is complete once each track is set up or has no track id (audio also when absent). PLAY
    // is then written without reading its reply, so state stays INIT on this path; only sendPlay
    // moves it to PLAYING.
    if ((videoSetup || TextUtils.isEmpty(videoTrackId))
        && (audioSetup || !hasAudio || TextUtils.isEmpty(audioTrackId))) {
      if (debug) Log.d(TAG, "Setup already established");

      sendRequest(PLAY_METHOD);
      return;
    }

    // Built by hand rather than through sendRequest, because the URL names the track and a
    // Transport header is added.
    StringBuilder request = new StringBuilder(SETUP_METHOD);

    cseq++;

    // Video is set up before audio whenever both are pending.
    if (!TextUtils.isEmpty(videoTrackId) && !videoSetup) {
      Log.d(TAG, "*** Setting up Video Track: ");

      if (useTrackUrl) {
        if (path != null) {
          if (!useTrackKeyword) {
            request.append(" ").append("rtsp://").append(host).append(":").append(port)
                .append("/")
                .append(path).append("/trackID=").append(videoTrackId).append(" ")
                .append(RTSP_VERSION).append(LINE_END);
          } else {
            request.append(" ").append("rtsp://").append(host).append(":").append(port)
                .append("/")
                .append(path).append("/track=").append(videoTrackId).append(" ")
                .append(RTSP_VERSION).append(LINE_END);
          }
        } else {
          if (!useTrackKeyword) {
            request.append(" ").append("rtsp://").append(host).append(":").append(port)
                .append("/").append("trackID=").append(videoTrackId).append(" ")
                .append(RTSP_VERSION).append(LINE_END);
          } else {
            request.append(" ").append("rtsp://").append(host).append(":").append(port)
                .append("/").append("track=").append(videoTrackId).append(" ")
                .append(RTSP_VERSION).append(LINE_END);
          }
        }
      } else {
        if (path != null) {
          request.append(" ").append(URL_PREFIX).append(host).append(":").append(port).append("/")
              .append(path);
        } else {
          request.append(" ").append(URL_PREFIX).append(host).append(":").append(port);
        }

        request.append("/stream=").append(videoTrackId).append(" ").append(RTSP_VERSION)
            .append(LINE_END);
      }
      request.append("CSeq: ").append(cseq).append(LINE_END);
      if (sessionId != null) request.append("Session: ").append(sessionId).append(LINE_END);

      // Gives, for example, Transport: RTP/AVP;unicast;client_port=9000-9001, with the profile
      // taken from the m=video line.
      request.append("Transport: ").append(videoTransport).append(";unicast").append(";client_port=")
          .append(CLIENT_RTP_PORT).append("-").append(CLIENT_RTP_PORT + 1).append(LINE_END)
          .append(LINE_END);

      output.write(request.toString().getBytes());
      output.flush();
      pendingSetups--;
      // This flag lets the next recursive call move on to audio or to PLAY instead of repeating
      // the video SETUP.
      videoSetup = true;
    } else if (!TextUtils.isEmpty(audioTrackId) && !audioSetup && hasAudio) {
      Log.d(TAG, "*** Setting up Audio Track: ");

      // Same URL forms as for video, using the audio track id.
      if (useTrackUrl) {
        if (path != null) {
          if (!useTrackKeyword) {
            request.append(" ").append("rtsp://").append(host).append(":").append(port)
                .append("/")
                .append(path).append("/trackID=").append(audioTrackId).append(" ")
                .append(RTSP_VERSION).append(LINE_END);
          } else {
            request.append(" ").append("rtsp://").append(host).append(":").append(port)
                .append("/")
                .append(path).append("/track=").append(audioTrackId).append(" ")
                .append(RTSP_VERSION).append(LINE_END);
          }
        } else {
          if (!useTrackKeyword) {
            request.append(" ").append("rtsp://").append(host).append(":").append(port)
                .append("/").append("trackID=").append(audioTrackId).append(" ")
                .append(RTSP_VERSION).append(LINE_END);
          } else {
            request.append(" ").append("rtsp://").append(host).append(":").append(port)
                .append("/").append("track=").append(audioTrackId).append(" ")
                .append(RTSP_VERSION).append(LINE_END);
          }
        }
      } else {
        if (path != null) {
          request.append(" ").append(URL_PREFIX).append(host).append(":").append(port).append("/")
              .append(path);
        } else {
          request.append(" ").append(URL_PREFIX).append(host).append(":").append(port);
        }

        request.append("/stream=").append(audioTrackId).append(" ").append(RTSP_VERSION)
            .append(LINE_END);
      }
      request.append("CSeq: ").append(cseq).append(LINE_END);
      if (sessionId != null) request.append("Session: ").append(sessionId).append(LINE_END);

      request.append("Transport: ").append(audioTransport).append(";unicast").append(";client_port=")
          .append(CLIENT_RTP_PORT).append("-").append(CLIENT_RTP_PORT + 1).append(LINE_END)
          .append(LINE_END);

      output.write(request.toString().getBytes("UTF-8"));
      output.flush();
      pendingSetups--;
      // As with video, this flag stops the audio SETUP from being sent again.
      audioSetup = true;
    }

    // The SETUP reply is read for its Session; a 20 ms pause separates one SETUP from the next.
    readStatusCode();
    Thread.sleep(20);
    sendSetup();
  }

  /**
   * Reads one reply and returns its status code, e.g. 200 from RTSP/1.0 200 OK. For a 200 reply it
   * also scans every line for a Session header and for SDP m=audio and m=video sections, recording
   * the first of each with its transport, payload type and control id. It returns 0 once stop has
   * set CLOSED; on a read or parse failure it returns the code parsed so far, or 0 if none.
   */
  private int readStatusCode() {


    if (state == State.CLOSED) {
      return 0;
    }

    int statusCode = 0;

    try {
      // At end of stream read returns -1; the String constructor then throws, and 0 is returned.
      int length = input.read(readBuffer, 0, readBuffer.length);
      String response = new String(readBuffer, 0, length, "UTF-8");

      String[] lines = response.split(LINE_END);
      String status = lines[0];

      StringTokenizer tokens = new StringTokenizer(status, " \t\n\r\f");

      tokens.nextToken();

      statusCode = Integer.parseInt(tokens.nextToken());

      if (status == null) {
        if (debug) {
          Log.d(TAG, "parseServerResponse# Could not communicate with local RTSP server");
        }

        return -1;
      }


      if (statusCode == 200) {
        // lines[0] is the status line; headers and SDP body are scanned together from index 1.
        int i = 1;

        while (i < lines.length && lines[i] != null) {

          // "Session: 12345678;timeout=60" gives the session id of the later requests
          if (lines[i].regionMatches(true, 0, "Session:", 0, 8)) {
            sessionId = lines[i].substring(8).split(";")[0].trim();
          }

          // Splitting on ':' as well keeps m=audio and m=video whole tokens, whatever follows
          // them.
          StringTokenizer valueParser = new StringTokenizer(lines[i], " \t\n\r\f;:");

          while (valueParser.hasMoreTokens()) {
            String token = valueParser.nextToken();


            // Only the first audio section is used: once audioTrackId is set, later m=audio lines
            // are skipped.
            if (token.equals("m=audio") && TextUtils.isEmpty(audioTrackId)) {
              hasAudio = true;

              // For m=audio 0 RTP/AVP 97 these two calls pass the port 0 and reach RTP/AVP, which
              // is kept as the transport; 97 becomes the payload type.
              token = valueParser.nextToken();
              token = valueParser.nextToken();

              audioTransport = token;

              if (valueParser.hasMoreTokens()) {
                audioPayloadType = Integer.parseInt(valueParser.nextToken());
              }

              // skip ahead to the track's control attribute, within this media section; without
              // one the next section is parsed from its own m= line
              while (++i < lines.length && lines[i].indexOf(ATTR_CONTROL) == -1
                  && !lines[i].startsWith("m=")) {

              }

              if (i == lines.length || lines[i].indexOf(ATTR_CONTROL) == -1) {
                i--;
                continue;
              }

              String control = parseControlValue(lines[i]);

              // trackID is tested before track because it contains track. Examples: trackID=2
              // gives 2 (the character at index 8), track3 gives 3, stream=1 gives 1, and any
              // other value is used whole with the stream= URL form.
              if (control.indexOf("trackID") != -1) {
                audioTrackId = control.substring(8, 9);
                useTrackUrl = true;
                useTrackKeyword = false;
              } else if (control.indexOf("track") != -1) {
                int index = control.indexOf("track");
                audioTrackId = control.substring(index + 5, control.length());
                useTrackUrl = true;
                useTrackKeyword = true;
              } else if (control.indexOf("stream") != -1) {
                audioTrackId = control.substring(7, 8);
                useTrackUrl = false;
              } else {
                audioTrackId = control;
                useTrackUrl = false;
              }
            } else if (token.equals("m=video") && TextUtils.isEmpty(videoTrackId)) {
              token = valueParser.nextToken();
              token = valueParser.nextToken();

              videoTransport = token;

              if (valueParser.hasMoreTokens()) {
                videoPayloadType = Integer.parseInt(valueParser.nextToken());
              }

              // skip ahead to the track's control attribute, within this media section; without
              // one the next section is parsed from its own m= line
              while (++i < lines.length && lines[i].indexOf(ATTR_CONTROL) == -1
                  && !lines[i].startsWith("m=")) {

              }

              if (i == lines.length || lines[i].indexOf(ATTR_CONTROL) == -1) {
                i--;
                continue;
              }

              String control = parseControlValue(lines[i]);
              // Same mapping as for audio; useTrackUrl and useTrackKeyword keep the values from
              // whichever section is parsed last.
              if (control.indexOf("trackID") != -1) {
                videoTrackId = control.substring(8, 9);
                useTrackKeyword = false;
                useTrackUrl = true;
              } else if (control.indexOf("track") != -1) {
                int index = control.indexOf("track");
                videoTrackId = control.substring(index + 5, control.length());
                useTrackKeyword = true;
                useTrackUrl = true;
              } else if (control.indexOf("stream") != -1) {
                videoTrackId = control.substring(7, 8);
                useTrackUrl = false;
              } else {
                videoTrackId = control;
                useTrackUrl = false;
              }
            }
          }
          // After a control search, i points at the a=control line, so scanning goes on from the
          // line after it.
          ++i;
        }
      }
    } catch (Exception e) {
      if (debug) {
        Log.w(TAG, "Could not read in string from buffer: " + e);
      }
    }
    return statusCode;
  }

  /**
   * Has effect only once setConfig has created the video renderer; earlier calls are dropped.
   */
  @Override
  public void setFrameHandler(FrameHandler sizeListener) {
    if (videoSink != null) {
      videoSink.setSizeListener(sizeListener);
    }
  }

  /**
   * Creates the AVC MediaFormat with a starting size of 640x480, which configure fills in later,
   * and a video renderer that draws to a Surface over the source's SurfaceTexture. Below API 16
   * neither is created, so the video steps of configure do nothing.
   */
  @Override
  public void setConfig(MediaSource mediaSource) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
      videoSink = new H264VideoRenderer(mediaFormat, new Surface(mediaSource.getVideoRender().getSurfaceTexture()));
    }
  }

  /**
   * Reads the properties video_framerate, video_fmtp and audio_format. Frame rate and parameter
   * sets are written into the format before the video renderer is started. Audio is set up only
   * when audio_format is non-empty.
   */
  @Override
  public void configure(Properties streamConfig) {

    if (streamConfig == null) {
      return;
    }

    String frameRate = (String) streamConfig.get("video_framerate");
    readFps(frameRate);

    String sprops = (String) streamConfig.get("video_fmtp");
    if (sprops != null) parseSpropParameterSets(sprops);

    if (videoSink != null) videoSink.start();

    String pcmAudioFormat = (String) streamConfig.get("audio_format");
    if (!TextUtils.isEmpty(pcmAudioFormat)) parseAudioFormat(pcmAudioFormat);
  }

  @Override
  public void start() {

    if (!TextUtils.isEmpty(dataSource) && dataSource.contains(URL_PREFIX)) {
      String url = dataSource;
      reset();

      dataSource = url;
      state = State.INIT;

      startSession(dataSource);
    }
  }

  /**
   * reset does socket I/O, so it runs on a new thread and stop returns at once; the renderers are
   * released here on the caller's thread. State becomes CLOSED right away, which makes sendRequest
   * and readStatusCode skip the socket.
   */
  @Override
  public void stop() {
    new Thread() {

      @Override
      public void run() {
        reset();
      }
    }.start();

    state = State.CLOSED;
    releaseVideo();
    releaseAudio();
  }

  /**
   * 0 until setConfig has created the video renderer.
   */
  @Override
  public int getDecodedHeight() {
    return videoSink != null ? videoSink.getHeight() : 0;
  }

  @Override
  public int getDecodedWidth() {
    return videoSink != null ? videoSink.getWidth() : 0;
  }

  /**
   * Throws NullPointerException while host is null, as it is after reset.
   */
  public String getHost() {
    return new String(host);
  }

  public int getPort() {
    return port;
  }

  /**
   * null when the URL had no path after host and port.
   */
  public String getPath() {
    return path != null ? new String(path) : null;
  }
}
