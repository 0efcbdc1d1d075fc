/*
 * Captures microphone audio on a background looper thread and uploads it to a camera in the body
 * of an HTTPS POST while a call is active. One lazily created instance starts its own thread, and
 * start sizes the shared recorder buffer and binds a static handler to that thread's looper.
 * startStreaming stores the host, credentials, token and listeners, raises the running flag and
 * sends MSG_START; the handler then posts sendTask onto the same looper. sendTask records 16-bit
 * mono samples at 8 kHz and writes one encoded byte per sample until stopCall clears running, then
 * reads the reply and reports status or errors to the listeners.
 */
package com.elnotra.module.vpm.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.normetro.http.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs sendTask on its own looper thread, so the blocking record-and-write loop never runs on the
 * caller's thread, but it occupies the looper until running is cleared.
 */
public final class AudioStreamer extends HandlerThread {

    private final static String TAG = "AudioStreamer";

    private final static int SAMPLE_RATE = 8000;
    private final static int CONNECT_TIMEOUT_MS = 2000;

    /**
     * Recorder buffer size in bytes, shared by the whole class; start raises it to AudioRecord's
     * reported minimum when that minimum is larger, before any task can run.
     */
    private static int bufferSize = 1366;
    private static String audioPath = "/img/g711u.cgi";
    /**
     * Only buildHeader reads these two values; the connection in sendTask is authorized with user
     * and password instead.
     */
    private static String credentials = "administrator:";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    private static volatile AudioStreamer instance;

    /**
     * Written by stopCall and startStreaming on caller threads and polled by the send loop on the
     * looper thread, hence volatile.
     */
    private volatile boolean running = false;
    private String host;
    private int port = 80;
    private String user;
    private String password;
    private String token;
    private boolean verbose = true;
    private VideoPlayerInterfaces.AudioStatusListener statusListener = null;
    private VideoPlayerInterfaces.AudioErrorListener errorListener = null;

    /**
     * Guards against starting a second session while one is active; startStreaming refuses while
     * it is true, and sendTask's finally block clears it.
     */
    private boolean busy = false;
    private Context context = null;

    public static final int MSG_START = 0;
    /**
     * Static and created in start; startStreaming does nothing while it is null.
     */
    static Handler handler;

    private static final int MAX_RETRIES = 3;

    /**
     * The first call constructs the instance, which also starts the looper thread.
     */
    public static AudioStreamer getInstance() {
        if (instance == null) {
            synchronized (AudioStreamer.class) {
                if (instance == null) {
                    instance = new AudioStreamer();
                }
            }
        }
        return instance;
    }

    private AudioStreamer() {
        super(TAG);
        // start is overridden below; calling it here means the handler exists by the time
        // getInstance returns, because getLooper waits until the thread's looper is prepared.
        start();
    }

    /**
     * Output has exactly one byte per input sample, so 683 shorts become 683 bytes; each sample is
     * tripled before encoding, so 1000 is passed as 3000.
     */
    private byte[] encodeSamples(short[] samples) {
        byte[] buffer = new byte[samples.length];
        for (int sample = 0; sample < buffer.length; sample++)
            buffer[sample] = G711Encoder.encode(samples[sample] * 3);
        return buffer;
    }

    /**
     * Builds an HTTP/1.0 POST request head for audioPath with Basic authorization from credentials
     * and a Host line of host:port, ended by an empty line; returns null if building fails.
     */
    private String buildHeader() {
        try {
            StringBuffer buffer = new StringBuffer();
            buffer.append("POST ");
            buffer.append(audioPath);
            buffer.append(" HTTP/1.0\r\n");
            buffer.append("Cache-Control: no-cache\r\n");
            buffer.append("User-Agent: Viewer\r\n");
            buffer.append("Authorization: Basic ");
            buffer.append(Base64.encodeBytes(credentials.getBytes()));
            buffer.append("\r\n");
            buffer.append("Host:");
            buffer.append(host);
            buffer.append(":");
            buffer.append(port);
            buffer.append("\r\n");
            buffer.append("Content-Length:0");
            buffer.append("\r\n");
            buffer.append("\r\n");
            if (verbose) Log.d(TAG, "===>Header:" + buffer.toString());
            return buffer.toString();
        } catch (Exception e) {
            Log.e(TAG, "===>Exception Header:" + e.getMessage());
        }

        return null;
    }

    /**
     * The context is handed to the HttpsClient that sendTask creates, so it needs to be set before
     * startStreaming.
     */
    public void setContext(Context mcontext) {
        this.context = mcontext;
    }

    /**
     * One streaming session: open the recorder, connect, stream encoded samples until running
     * drops, read the reply, then report the outcome and release everything in finally.
     */
    private Runnable sendTask = new Runnable() {
        public void run() {
            if (verbose) Log.i(TAG, "===>SPEAK thread started");
            // This priority stays on the looper thread after the task ends.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            AudioRecord record = null;
            HttpsClient audioConnection = null;

            // Two bytes per 16-bit sample, so with the default 1366 bytes each read asks for 683
            // samples, one full recorder buffer.
            int samplesNumber = (bufferSize / 2);
            short[] buffer = new short[samplesNumber];

            try {

                // Whether the recorder really initialized is checked only later, at the state test
                // after connecting.
                record =
                        new AudioRecord(
                                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                SAMPLE_RATE,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT,
                                bufferSize);

                if (statusListener != null)
                    statusListener.onStatusChange(VideoPlayerInterfaces.AudioStatusCode.MIC_INITIALIZED);

                audioConnection = new HttpsClient(context);
                audioConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);

                String auth = "Basic " + Base64.encodeBytes((user + ":" + password).getBytes());
                // cameraHost serves as the full URL and the token is appended after '&', so the
                // URL passed in is expected to already carry a query part.
                String cameraURL = host + "&X-videoToken=" + URLEncoder.encode(token, "utf-8");
                Log.d(TAG, "===>cameraURL" + host);
                audioConnection.setUrl(cameraURL).setMethod("POST").putHeader("Authorization", auth);

                if (verbose) Log.i(TAG, "===>before connection: " + samplesNumber);

                // An IOException from opening or connecting is caught below and reported as
                // CONNECTION_FAIL.
                HttpsURLConnection audioConnectionStream = audioConnection.open();
                audioConnectionStream.connect();

                if (verbose)
                    Log.i(TAG, "===>before audio Recorder initialized. Buff Size: " + samplesNumber);

                if (statusListener != null)
                    statusListener.onStatusChange(VideoPlayerInterfaces.AudioStatusCode.CONNECTED);

                if (verbose) Log.i(TAG, "===>audio recorder state = : " + record.getState());

                // Any other recorder state skips streaming and reports MIC_INIT_ERROR.
                if (record.getState() == AudioRecord.STATE_INITIALIZED) {

                    // Both effect classes need API level 16; each is attached to the recorder's
                    // audio session id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // record is ready to start
                        if (NoiseSuppressor.isAvailable()) {
                            Log.i(TAG, "===>audio noise suppressor initialized: ");
                            NoiseSuppressor.create(record.getAudioSessionId());
                        } else {
                            Log.i(TAG, "===>audio noise suppressor not init: ");
                        }


                        if (AcousticEchoCanceler.isAvailable()) {
                            Log.i(TAG, "===>audio echo canceller initialized: ");
                            AcousticEchoCanceler.create(record.getAudioSessionId());
                        }
                    }


                    if (verbose)
                        Log.i(TAG, "===>audio Recorder initialized:xxx ");

                    String header = AudioStreamer.this.buildHeader();
                    Log.i(TAG, "===> header" + header);


                    // The audio goes out as the raw request body through the connection's output
                    // stream.
                    DataOutputStream audioStreamOut = new DataOutputStream(audioConnectionStream.getOutputStream());

                    if (verbose)
                        Log.i(TAG, "===>Packet destination: " + host.toString());

                    record.startRecording();

                    int offset = 0;

                    // Each pass blocks in read until samples arrive, so after stopCall the loop
                    // ends only once the current read returns.
                    while (running) {

                        if (verbose) Log.i(TAG, "===>Sending Data!");

                        int bytesRead = 0;
                        bytesRead = record.read(buffer, 0, buffer.length);

                        if (verbose)
                            Log.i(TAG, "===>bytes read: " + host + " " + bytesRead);

                        // read returns zero or a negative error code when nothing was captured;
                        // only positive counts are written, and offset adds up samples, not bytes,
                        // since the buffer is a short array.
                        if (bytesRead > 0) {

                            if (verbose)
                                Log.i(TAG, "===> Total bytes length sent: to: " + host + " " + buffer.length);

                            audioStreamOut.write(encodeSamples(buffer));
                            audioStreamOut.flush(); // sending package
                            offset = offset + bytesRead;

                            if (verbose)
                                Log.i(TAG, "===> Total bytes sent: to: " + host + " " + offset);
                        }
                    }

                    StringBuffer response = new StringBuffer();

                    InputStream is = audioConnectionStream.getInputStream();
                    if (is != null) {
                        InputStreamReader streamReader = new InputStreamReader(is);
                        BufferedReader reader = new BufferedReader(streamReader);

                        String line;
                        // Reading stops at end of stream or at the first empty line, which ends
                        // the response head; each line is prefixed with a newline, so the
                        // collected text begins with one.
                        while ((line = reader.readLine()) != null && !line.isEmpty()) {
                            response.append("\n");
                            response.append(line);
                        }
                        Log.d(TAG, "===>Response: " + response.toString());
                        streamReader.close();
                        reader.close();
                    }

                    if (is != null)
                        is.close();
                    audioStreamOut.close();

                    // HTTP/1.0 200 OK
                    String resString = response.toString();
                    if (!resString.isEmpty()) {
                        // Because of the leading newline, the first element is empty. For a reply
                        // whose first two lines are "HTTP/1.0 200 OK" and "Name: 200 OK", lines[2]
                        // splits into "Name" and " 200 OK" and UPLOADED is reported; fewer than
                        // two lines or no colon throws an index error, which is caught below as
                        // UNKNOWN.
                        String[] lines = resString.split("\\n");
                        if (lines != null && lines.length > 0) {
                            // HTTP/1.0 200 OK
                            String[] statusRow = lines[2].split(":");

                            if (statusRow != null && statusRow.length > 0 &&
                                    statusRow[1].contains("200 OK")) {
                                if (statusListener != null)
                                    statusListener.onStatusChange
                                            (VideoPlayerInterfaces.AudioStatusCode.UPLOADED);
                            }
                        }
                    } else {
                        // An empty reply means the upload is reported as failed.
                        if (errorListener != null)
                            errorListener.onError
                                    (VideoPlayerInterfaces.AudioErrorCode.UPLOAD_ERROR);
                    }
                } else {
                    Log.e(TAG, "===>Audio Recorder not initialized!");
                    if (errorListener != null)
                        errorListener.onError
                                (VideoPlayerInterfaces.AudioErrorCode.MIC_INIT_ERROR);
                }
            } catch (IOException e) {
                Log.e(TAG, "===>IOException: " + e.toString());
                if (errorListener != null)
                    errorListener.onError
                            (VideoPlayerInterfaces.AudioErrorCode.CONNECTION_FAIL);
            } catch (Exception e) {
                Log.e(TAG, "===>Unknown: " + e.toString());
                if (errorListener != null)
                    errorListener.onError
                            (VideoPlayerInterfaces.AudioErrorCode.UNKNOWN);
            } finally {
                // Disconnect failures are ignored so the recorder is still released.
                if (audioConnection != null) {
                    Log.e(TAG, "===>Releasing connection!");
                    try {
                        audioConnection.disconnect();
                    } catch (Exception e) {
                    }
                }
                // Only stop and release a recorder that reached at least STATE_INITIALIZED.
                if (record != null && (record.getState() >= AudioRecord.STATE_INITIALIZED)) {
                    record.stop();
                    record.release();
                }

                // Clearing running and busy lets the next startStreaming call begin a new session.
                running = false;
                synchronized (this) {
                    busy = false;
                }
            }
        }
    };

    /**
     * Proceeds only when the looper and handler exist and no session is busy; otherwise it just
     * logs.
     */
    public void startStreaming(
            String cameraHost,
            String login,
            String password,
            String token,
            VideoPlayerInterfaces.AudioStatusListener statusListener,
            VideoPlayerInterfaces.AudioErrorListener errorListener) {

        if ((!(getLooper() == null || handler == null)) && (!busy)) {

            if (verbose) {
                Log.d(TAG, "===>Handler  initialized");

                synchronized (this) {
                    busy = true;
                }
            }

            user = login;
            this.password = password;
            this.token = token;
            running = false;
            running = true;

            if (verbose) Log.i(TAG, "===>Attempting Connection  to:  " + cameraHost);
            this.host = cameraHost;

            // Listeners are only installed when none is set, so new ones are ignored until
            // clearListeners runs.
            if (this.statusListener == null)
                this.statusListener = statusListener;

            if (this.errorListener == null)
                this.errorListener = errorListener;

            // The message is handled on the looper thread, which then posts sendTask to the same
            // looper.
            handler.sendEmptyMessage(MSG_START);
        } else {
            if (verbose) Log.d(TAG, "===>Handler not initialized");
        }
    }

    /**
     * Holds the task weakly; the outer class keeps sendTask in a field, so get still returns it
     * while the instance exists.
     */
    static class SendHandler extends Handler {
        WeakReference<Runnable> mRunnable;

        SendHandler(Runnable runnable, Looper looper) {
            super(looper);
            mRunnable = new WeakReference<Runnable>(runnable);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_START) {
                this.post(mRunnable.get());
            }
        }
    }

    /**
     * Only lowers the flag; the loop finishes its current read, then the reply is read and the
     * listeners are told on the looper thread.
     */
    public void stopCall() {
        if (verbose) Log.i(TAG, "Ending call!");
        running = false;
    }

    /**
     * Lets the next startStreaming install fresh listeners; callbacks from a session still running
     * are then dropped.
     */
    public void clearListeners() {
        errorListener = null;
        statusListener = null;
    }

    /**
     * Called once, from the constructor.
     */
    @Override
    public void start() {
        super.start();
        int min = AudioRecord.getMinBufferSize
                (SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Keeps the larger value: a minimum of 640 leaves 1366, a minimum of 2048 gives 2048.
        bufferSize = (min > bufferSize ? min : bufferSize);
        handler = new SendHandler(sendTask, this.getLooper());
        // Drops any copy of the task still queued on the new handler.
        handler.removeCallbacks(sendTask);
    }
}
