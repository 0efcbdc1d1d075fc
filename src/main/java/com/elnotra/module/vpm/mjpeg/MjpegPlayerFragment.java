/*
 * Plays an MJPEG or HTTP-body camera stream inside a fragment by drawing decoded bitmaps onto a GL
 * surface. openStream starts a ConnectTask, which makes up to three authenticated HTTPS attempts
 * in the background. On success it hands the stream to startPlayback and starts an IdleCheckTask
 * timer. StreamThread then reads frames into the surface until playing is cleared or another
 * thread replaces it, and it counts bytes that the timer turns into a data rate. closeVideo
 * cancels the timer and the task and then calls stopPlayback, which closes the connection and
 * stream off the calling thread. The fields playing, playbackThread, inputStream and bytesReceived
 * are shared by the main thread, the stream thread, the stopper thread and the timer thread.
 */
package com.elnotra.module.vpm.mjpeg;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elnotra.module.vpm.surface.LegacySurfaceView;
import com.elnotra.module.vpm.surface.ModernSurfaceView;
import com.elnotra.module.vpm.surface.PlayerSurface;
import com.elnotra.module.vpm.utils.DummyZoomMath;
import com.elnotra.module.vpm.utils.HttpBodyStream;
import com.elnotra.module.vpm.utils.HttpsClient;
import com.elnotra.module.vpm.utils.MjpegInputStream;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces;
import com.normetro.http.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class MjpegPlayerFragment extends BasePlayerFragment {
    private static final String TAG = "MjpegPlayerFragment";
    private static final long IDLE_CHECK_INTERVAL_MS = 5000;
    private GLSurfaceView surfaceView;
    private MjpegInputStream inputStream = null;
    private HttpsClient connection;
    /**
     * Bytes counted since the last rate sample. The stream thread adds to it and
     * calculateDataRateBps resets it on the timer thread.
     */
    private long bytesReceived;
    private ConnectTask connectTask = null;
    private Timer idleTimer = null;
    /**
     * Only the thread held here keeps running its loop, so a thread ends by being swapped out or
     * cleared.
     */
    private StreamThread playbackThread;
    private long lastRateTime;
    private boolean playing = false;
    /**
     * Becomes true on the first shown frame of a session and is reset by closeVideo. It gates
     * markPlaying and the idle-rate check.
     */
    private boolean playbackStarted = false;

    /**
     * Returns bits per second since the last sample, or -1 when less than minimumIntervalMs has
     * passed, in which case nothing is reset. For example, 50,000 bytes over 5,000 ms gives 50000
     * * 8000 / 5000 = 80,000. A result of 0 means no bytes arrived in the window.
     */
    private int calculateDataRateBps(final long minimumIntervalMs) {
        final long currentTime = System.currentTimeMillis();
        final long duration = currentTime - lastRateTime;
        if (duration < minimumIntervalMs) {
            return -1;
        }
        final int bps = (int) (bytesReceived * 8000 / duration);
        bytesReceived = 0;
        lastRateTime = currentTime;
        return bps;
    }

    /**
     * Expects exactly five strings in the order url, token, user, password, direct-play flag. Any
     * other count, or null, leaves the arguments bundle empty.
     */
    public static MjpegPlayerFragment newInstance(String... args) {

        MjpegPlayerFragment f = new MjpegPlayerFragment();

        Bundle bundle = new Bundle();

        if (args != null && args.length == 5) {
            bundle.putString("camera_url", args[0]);
            bundle.putString("video_token", args[1]);
            bundle.putString("camera_user", args[2]);
            bundle.putString("camera_pwd", args[3]);
            bundle.putString("direct_play", args[4]);
        }

        f.setArguments(bundle);

        return f;
    }

    /**
     * Requires onPostExecute to have set inputStream first, and otherwise reports a connection
     * failure. The rate window restarts here so the first idle sample measures only this session.
     */
    private void startPlayback() {
        if (inputStream == null) {
            if (debug) Log.e(TAG, "startPlayback null inputStream");
            showError(VideoPlayerInterfaces.ErrorCode.CONNECTION_FAIL);
            return;
        }

        // Drops any earlier thread, which then ends its loop, so the new thread replaces it.
        if (playing || null != playbackThread) {
            playing = false;
            playbackThread = null;
        }

        lastRateTime = System.currentTimeMillis();
        bytesReceived = 0;

        if (debug) Log.d(TAG, "startPlayback");
        playbackThread = new StreamThread();
        // Set before the thread runs, so a stop that comes first still finds the session playing
        playing = true;
        playbackThread.start();
    }

    /**
     * The first call after a start clears playing and takes the thread, and repeated calls return
     * at once. Closing and joining run on a new thread, so the caller does not wait on the
     * disconnect or the join.
     */
    private void stopPlayback() {
        if (debug) Log.d(TAG, "stopPlayback");
        if (!playing) {
            if (debug) Log.d(TAG, "stopPlayback early return - already stopping");
            return;
        }
        playing = false;
        // The thread is let go here, so a thread started after this stop is kept
        final StreamThread stoppedThread = playbackThread;
        playbackThread = null;
        new Thread() {
            public void run() {
                if (debug) Log.d(TAG, "stopPlayback() start Thread.run()");
                try {
                    // Closing the connection first lets a readFrame blocked on the network fail,
                    // and the loop then sees playing already cleared.
                    closeConnection();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        if (inputStream != null) {
                            inputStream.close();
                            inputStream = null;
                        }
                    }
                } catch (Exception e) {
                    if (debug) Log.e(TAG, "catch Exception hit in stopPlayback close inputstream");
                }
                if (debug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    Log.d(TAG, "stopPlayback() finished mjpegInputStream.close()");
                }
                try {
                    if (stoppedThread != null) {
                        // The wait is capped at 200 ms.
                        stoppedThread.join(200);
                    }
                } catch (Exception e) {
                    if (debug) Log.e(TAG, "catch Exception hit in stopPlayback", e);
                }
                if (debug) Log.d(TAG, "stopPlayback() finished mjpegViewThread.join()");
            }
        }.start();
    }

    private void closeConnection() {
        if (null != connection) {
            connection.disconnect();
        }
    }

    /**
     * Runs its body once per session, and not while closing. It cancels the connect timeout that
     * onPreExecute posted and records the start time before reporting PLAYING.
     */
    private void markPlaying() {
        if (playbackStarted || closing) {
            return;
        }
        handler.removeCallbacks(timeoutRunnable);
        playbackStarted = true;
        playStartTime = System.currentTimeMillis();
        showStatus(VideoPlayerInterfaces.StatusCode.PLAYING);
    }

    @Override
    protected void openStream() {
        super.openStream();

        if (stopped) return;

        // Only one connect task is live at a time, and a pending one is cancelled before the new
        // one starts.
        if (connectTask != null) {
            connectTask.cancel(true);
        }
        connectTask = new ConnectTask(this);
        connectTask.execute();
    }

    /**
     * The timer and connect task are stopped before stopPlayback, so neither can start playback or
     * report idle errors on a session being torn down.
     */
    @Override
    protected void closeVideo() {
        super.closeVideo();
        try {
            playbackStarted = false;
            if (null != idleTimer) {
                idleTimer.cancel();
                idleTimer = null;
            }
            if (null != connectTask) {
                connectTask.cancel(true);
                connectTask = null;
            }
        } catch (Exception e) {
            if (debug) Log.e(TAG, "Exception on closing video:", e);
        }

        // Runs outside the try, so stopping still happens if cancelling the timer or task throws.
        stopPlayback();
    }

    @Override
    public void requestSnapshot() {
        if (!playing) return;
        if (null != playbackThread) {
            playbackThread.requestSnapshot();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != surfaceView) {
            surfaceView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != surfaceView) {
            surfaceView.onPause();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showStatus(VideoPlayerInterfaces.StatusCode.PREPARED);
        try {
            // An existing zoom helper is kept, and a dummy is used only when none was given.
            zoomMath = zoomMath == null ? new DummyZoomMath() : zoomMath;
            zoomMath.setInverseX(true);
            // API levels above 10 get ModernSurfaceView and older ones get LegacySurfaceView. Both
            // must implement PlayerSurface for the casts below.
            surfaceView = Build.VERSION.SDK_INT > 10 ? new ModernSurfaceView(getActivity(), zoomMath) : new LegacySurfaceView(getActivity(), zoomMath);
            ((PlayerSurface) surfaceView).setAspectRatioListener(aspectRatioListener);
            ((PlayerSurface) surfaceView).setSurfaceEventsListener(surfaceEventsListener);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            surfaceView.setLayoutParams(layoutParams);
            ((ViewGroup) view).addView(surfaceView);
        } catch (Exception e) {
            if (debug) Log.d(TAG, "Error", e);
        }
        // Returning true consumes every touch on the root view whether or not a listener is set.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (surfaceTouchListener != null) {
                    surfaceTouchListener.onSurfaceTouchEvent(event);
                }
                return true;
            }
        });
    }

    public class StreamThread extends Thread {
        /**
         * Set from the caller's thread and cleared by this thread when a frame is delivered.
         */
        private boolean snapshotPending = false;

        public void requestSnapshot() {
            snapshotPending = true;
        }

        @Override
        public void run() {
            // A thread that was replaced or stopped ends here
            while (playing && playbackThread == this) {
                // Polls every 500 ms until the surface reports it is ready, without touching the
                // stream.
                if (!surfaceReady) {
                    try {
                        Thread.sleep(500);
                        if (debug) Log.d(TAG, "MjpegView.run Waiting for surface done");
                    } catch (Exception e) {
                    }
                    continue;
                }
                try {
                    // Without a stream there is nothing left to play
                    if (null == inputStream) {
                        break;
                    }
                    // While the surface reports render-ready, this pass only calls markPlaying and
                    // reads no frame.
                    if (((PlayerSurface) surfaceView).isRenderReady()) {
                        markPlaying();
                        continue;
                    }
                    if (!playing || playbackThread != this) {
                        break;
                    }

                    final Bitmap bmp = inputStream.readFrame();
                    // A null frame means no complete image yet. For HttpBodyStream the partial
                    // bytes still count toward the idle rate once playback has started, and the 20
                    // ms sleep keeps the loop from spinning.
                    if (bmp == null) {
                        if (inputStream instanceof HttpBodyStream && playbackStarted) {
                            bytesReceived += inputStream.takeBytesRead();
                        }
                        Thread.sleep(20);
                        continue;
                    }

                    if (snapshotPending) {
                        snapshotPending = false;
                        if (null != snapshotListener) {
                            snapshotListener.updateSnapshot(bmp);
                        }
                    }
                    ((PlayerSurface) surfaceView).setBmpRecalculate(bmp);
                    // Bytes are counted only after the frame is handed to the surface, which feeds
                    // the idle check's rate.
                    bytesReceived += inputStream.takeBytesRead();
                    markPlaying();
                } catch (Exception ex) {
                    if (debug) Log.e(TAG, "caught exception: ", ex);
                    // A replaced thread leaves playing and its errors to the thread after it
                    if (playbackThread != this) {
                        break;
                    }
                    // stopPlayback clears playing before closing the stream, so failures caused
                    // by that shutdown are not reported as errors.
                    if (playing) {
                        showError(VideoPlayerInterfaces.ErrorCode.ERROR_PLAYING);
                    }
                    // Clearing playing ends this loop, so one read error stops playback for the
                    // session.
                    playing = false;
                }
            }
        }
    }

    /**
     * Holds the fragment weakly so the task does not keep it reachable. Each callback returns
     * quietly once the fragment is gone.
     */
    private static class ConnectTask extends AsyncTask<Void, Void, MjpegInputStream> {
        WeakReference<MjpegPlayerFragment> ownerRef;

        ConnectTask(MjpegPlayerFragment owner) {
            ownerRef = new WeakReference(owner);
        }

        @Override
        protected void onPreExecute() {
            MjpegPlayerFragment owner = ownerRef.get();
            if (null != owner) {
                owner.showStatus(VideoPlayerInterfaces.StatusCode.CONNECTING);
                // Removing first leaves exactly one pending 30-second timeout. markPlaying cancels
                // it when a frame is shown.
                owner.handler.removeCallbacks(owner.timeoutRunnable);
                owner.handler.postDelayed(owner.timeoutRunnable, 30000L);
            }
        }

        @Override
        protected MjpegInputStream doInBackground(Void... params) {
            MjpegPlayerFragment owner = ownerRef.get();
            if (null == owner) return null;

            try {
                // With the post-increment test the loop runs attempts 1, 2 and 3, and then stops
                // with stream still null.
                final int maxConnectionAttempts = 3;
                int connectAttempt = 0;

                if (owner.closing || isCancelled() || owner.stopped) {
                    if (owner.debug)
                        Log.d(TAG, "doInBackground early exit since mIsClosing==true");
                    owner.showError(VideoPlayerInterfaces.ErrorCode.UNKNOWN);
                    return null;
                }

                if (TextUtils.isEmpty(owner.url)) {
                    owner.showError(VideoPlayerInterfaces.ErrorCode.INVALID_URL);
                    return null;
                }

                InputStream stream = null;
                while (!isCancelled() && connectAttempt++ < maxConnectionAttempts) {
                    // Each attempt disconnects the previous client before replacing it, so a retry
                    // does not leave a connection open.
                    owner.closeConnection();
                    owner.connection = new HttpsClient(owner.getActivity());
                    // url must already carry a query string, since the token is appended with
                    // '&'.
                    String url = owner.url + "&X-videoToken=" + URLEncoder.encode(owner.videoToken, "utf-8");
                    // Standard HTTP Basic credentials: Base64 of "user:password" using the
                    // platform's default charset.
                    String authHeader = "Basic " + Base64.encodeBytes((owner.cameraUser + ":" + owner.cameraPwd).getBytes());
                    owner.connection.setUrl(url).setMethod("GET").putHeader("Authorization", authHeader);

                    if (owner.debug)
                        Log.d(TAG, "Connecting to " + owner.url + " retryCount=" + connectAttempt);

                    final HttpsURLConnection urlConnection = owner.connection.open();
                    urlConnection.connect();

                    if (isCancelled()) {
                        if (owner.debug)
                            Log.d(TAG, "Thread isCancelled, early return. retryCount=" + connectAttempt);
                        owner.closeConnection();
                        return null;
                    }
                    int status = urlConnection.getResponseCode();
                    if (owner.debug)
                        Log.d(TAG, "Request finished, status = " + status + " retryCount=" + connectAttempt);
                    // Only a 200 response yields a stream, and any other status retries or ends
                    // the loop.
                    if (status == HttpsURLConnection.HTTP_OK) {
                        stream = urlConnection.getInputStream();
                        break;
                    }
                    // Retry unless an error status persists past the aggressive timeout
                    if (status < 400 || System.currentTimeMillis() - owner.connectStartTime <= BasePlayerFragment.AGGRESSIVE_TIMEOUT_MS) {
                        if (owner.debug)
                            Log.d(TAG, "HTTP request returned :" + status + " retryCount=" + connectAttempt);
                        continue;
                    }
                    if (owner.debug)
                        Log.e(TAG, "Terminating session due to aggressiveCameraTimeoutCheck and status=" + status);
                    // A 401 is the only status given its own error. onPostExecute still reports
                    // CONNECTION_FAIL afterwards because the result is null.
                    if (status == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                        owner.showError(VideoPlayerInterfaces.ErrorCode.UNAUTHORIZED);
                    }
                    break;
                }

                // Reached after cancellation, after all attempts fail, or after a terminal status.
                // The connection is closed and the failure count is set to 3 before returning
                // null.
                if (isCancelled() || stream == null) {
                    owner.closeConnection();
                    owner.connectFailures = 3;
                    return null;
                }
                // Both statuses are sent from the background thread before the stream is returned
                // to onPostExecute.
                owner.showStatus(VideoPlayerInterfaces.StatusCode.CONNECTED);
                owner.showStatus(VideoPlayerInterfaces.StatusCode.BUFFERING);
                // A URL containing image.mjpeg gets the plain MJPEG parser, and any other URL gets
                // HttpBodyStream, which the return type requires to be an MjpegInputStream.
                if (owner.url.contains("image.mjpeg")) {
                    return new MjpegInputStream(stream);
                } else {
                    return new HttpBodyStream(stream);
                }
            } catch (IOException e) {
                if (owner.debug)
                    Log.e(TAG, "Request failed-IOException " + e);
                owner.showError(VideoPlayerInterfaces.ErrorCode.CONNECTION_FAIL);
            } catch (Exception e) {
                if (owner.debug)
                    Log.e(TAG, "doInBackground caught " + e);
                owner.showError(VideoPlayerInterfaces.ErrorCode.CONNECTION_FAIL);
            }
            return null;
        }

        @Override
        protected void onPostExecute(MjpegInputStream inputStream) {
            MjpegPlayerFragment owner = ownerRef.get();
            if (null == owner) return;
            if (owner.debug) Log.d(TAG, "onPostExecute ");

            if (isCancelled()) {
                if (owner.debug)
                    Log.d(TAG, "onPostExecute isCancelled()==true, early return");
                return;
            }

            if (inputStream != null) {
                // The stream must be stored before startPlayback, which fails with CONNECTION_FAIL
                // on a null stream.
                owner.inputStream = inputStream;
                owner.startPlayback();
                // Any earlier timer is cancelled so only one idle check runs. The new one first
                // fires after 5 s and then every 5 s.
                if (owner.idleTimer != null) {
                    owner.idleTimer.cancel();
                }
                owner.idleTimer = new Timer();
                owner.idleTimer.schedule(new IdleCheckTask(owner), IDLE_CHECK_INTERVAL_MS, IDLE_CHECK_INTERVAL_MS);
            } else {
                if (owner.debug) Log.e(TAG, "onPostExecute unable to connect to camera");
                owner.showError(VideoPlayerInterfaces.ErrorCode.CONNECTION_FAIL);
            }
        }
    }

    /**
     * Runs on the Timer's own thread every IDLE_CHECK_INTERVAL_MS. It checks the data rate once
     * playback has started and checks session expiry on every run.
     */
    private static class IdleCheckTask extends TimerTask {
        private WeakReference<MjpegPlayerFragment> ownerRef;

        IdleCheckTask(MjpegPlayerFragment owner) {
            ownerRef = new WeakReference(owner);
        }

        @Override
        public void run() {
            MjpegPlayerFragment owner = ownerRef.get();
            if (null == owner) return;

            try {
                if (owner.closing) return;
                if (owner.playbackStarted) {
                    // The 1,250 ms minimum is below the 5 s period, so a sample is normally taken.
                    // Only an exact 0 counts as stale, while -1, meaning too soon, does not.
                    int dataRateBps = owner.calculateDataRateBps(1250L);
                    if (owner.debug) Log.d(TAG, "getDataRateBps=" + dataRateBps);
                    if (dataRateBps == 0) {
                        if (owner.debug)
                            Log.i(TAG, "Idle detection found stale connection, finishing...");
                        owner.showError(VideoPlayerInterfaces.ErrorCode.ERROR_PLAYING);
                        // Returns before the expiry check, so one run reports at most one error.
                        return;
                    }
                }
                // Compared on every run, even before the first frame, so an expired session ends
                // while still buffering.
                if (System.currentTimeMillis() > owner.sessionExpireTime) {
                    if (owner.debug) Log.i(TAG, "Terminate session due to SessionExpirTime");
                    owner.showError(VideoPlayerInterfaces.ErrorCode.USER_SESSION_TIMEOUT);
                }
            } catch (Exception e) {
                if (owner.debug) Log.e(TAG, "IdleCheckTimerTask.run caught " + e);
            }
        }
    }
}
