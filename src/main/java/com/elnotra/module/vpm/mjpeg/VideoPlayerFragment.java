/*
 * Plays a camera stream inside a fragment. onCreateView builds the connection parameters from the
 * fragment arguments, and openStream starts a background task that launches a bridge applet with
 * this fragment as its callback. The bridge then drives playback: onProperties picks a backend
 * from the reported "video_format" (an H.264 stream session fed frame by frame through onFrame, or
 * a MediaPlayer), and onLocalUrl hands the stream address to startPlayback. Both backends draw
 * into the MediaSource view added in onViewCreated, and calculateVideoSizes sets its aspect ratio
 * from the active backend. closeVideo cancels the task, tears the applet down on its own thread
 * and releases both backends, so the next openStream can pick either one again.
 */
package com.elnotra.module.vpm.mjpeg;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.widget.MediaController;

import com.elnotra.module.vpm.bridge.BridgeApplet;
import com.elnotra.module.vpm.bridge.BridgeCallback;
import com.elnotra.module.vpm.bridge.BridgeSocket;
import com.elnotra.module.vpm.renderer.FrameHandler;
import com.elnotra.module.vpm.render.MediaSource;
import com.elnotra.module.vpm.rtsp.StreamSession;
import com.elnotra.module.vpm.utils.AbstractZoomMath;
import com.elnotra.module.vpm.utils.DummyZoomMath;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;
import com.normetro.network.Socket;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Properties;

public class VideoPlayerFragment extends BasePlayerFragment implements
        AudioManager.OnAudioFocusChangeListener, BridgeCallback, FrameHandler, BasePlayerFragment.PlayerCallback {
    private static final String TAG = "VideoPlayerFragment";
    /**
     * Filled once in onCreateView and handed to every BridgeApplet that ConnectTask creates, so
     * each reconnect reuses the same parameters.
     */
    private HashMap<String, String> urlParams = new HashMap<>();
    private StreamSession streamer;
    private MediaSource mediaSource;
    private MediaController mediaController;
    private BridgeApplet applet;
    private ConnectTask connectTask;
    private AudioManager audioManager;
    /**
     * Selects the backend: createMediaPlayer sets it true and configureRtsp sets it false;
     * startPlayback, onReady, onVideoSizeChanged and calculateVideoSizes branch on it.
     */
    private boolean usingMediaPlayer;
    private MediaPlayer mediaPlayer = null;

    /**
     * Arguments are stored only when exactly five are passed, in the order url, token, user,
     * password, direct-play flag; any other count leaves the bundle empty.
     */
    public static VideoPlayerFragment newInstance(String ... args) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle extras = new Bundle();
        if (args != null && args.length == 5) {
            extras.putString("camera_url", args[0]);
            extras.putString("video_token", args[1]);
            extras.putString("camera_user", args[2]);
            extras.putString("camera_pwd", args[3]);
            extras.putString("direct_play", args[4]);

        }
        fragment.setArguments(extras);
        return fragment;
    }

    /**
     * Builds a fresh H.264 session wired to the render view and to this fragment, and passes on
     * the bridge's properties. mediaSource is read as it stands, so it must already have been
     * created in onViewCreated.
     */
    private void configureRtsp(final Properties properties) {
        usingMediaPlayer = false;
        streamer = StreamSession.create(StreamSession.Codec.RTSP_H264);
        streamer.setDebug(debug);
        streamer.setMediaSource(mediaSource);
        streamer.setCallback(this);
        streamer.setProperties(properties);
    }

    /**
     * Requires onProperties to have chosen a backend first: if neither backend exists, the
     * resulting exception is caught and shown as ERROR_PLAYING, the same as an empty address.
     */
    private void startPlayback(String toPlay) {
        if (TextUtils.isEmpty(toPlay)) {
            showError(ErrorCode.ERROR_PLAYING);
            return;
        }
        try {
            if (!usingMediaPlayer) {
                // The stream session path cancels the connect timeout as soon as start is called,
                // while the MediaPlayer path leaves it running until onPrepared.
                handler.removeCallbacks(timeoutRunnable);
                streamer.setDataSource(toPlay);
                streamer.start();
            } else {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(toPlay);
                // Returns at once, and playback only begins when onPrepared is called back.
                mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            if (debug)
                Log.d(TAG, "Error", e);
            showError(ErrorCode.ERROR_PLAYING);
        }
    }

    private boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * If the render view could not be built in onViewCreated, an UNKNOWN error is shown instead.
     */
    private void attachToRender() {
        if (mediaSource != null) {
            mediaSource.setMediaPlayer(mediaPlayer);
        } else {
            showError(ErrorCode.UNKNOWN);
        }
    }

    /**
     * Does nothing while a player exists. Otherwise it registers this fragment for every player
     * callback, requests music-stream audio focus and binds the player to the render view.
     */
    private void createMediaPlayer() {
        if (mediaPlayer != null)
            return;
        usingMediaPlayer = true;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        attachToRender();
    }

    /**
     * pause and stop throw IllegalStateException in states where playback never began. That
     * exception is swallowed so that release still runs and the field is still cleared.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.pause();
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // Not started yet (still preparing, or reset): there is nothing to stop
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void releaseStreamer() {
        if (streamer != null) {
            streamer.release();
            streamer = null;
        }
    }

    /**
     * Handles a reconnect. An existing player is reset so it can take a new data source, and a
     * player released earlier is recreated.
     */
    @Override
    public void onReady() {
        if (debug)
            Log.v(TAG, "ReconnectCallback()");
        if (!closing) {
            if (getActivity() != null && usingMediaPlayer && mediaPlayer != null) {
                if (debug)
                    Log.v(TAG, "ReconnectCallback() reset mMediaPlayer");
                mediaPlayer.reset();
            }
            if (usingMediaPlayer && mediaPlayer == null) {
                if (debug)
                    Log.v(TAG, "ReconnectCallback.run() null mMediaPlayer. finish()");
                createMediaPlayer();
            }
            currentTimeMs = System.currentTimeMillis();
            // Counts rapid reconnects, meaning those that come less than reconnectIntervalMs after
            // the last prepare. The first and second show RECONNECTING, the third shows
            // CONNECTION_FAIL, and later ones show RECONNECTING again because the test is
            // equality. A slower reconnect resets the count to 0.
            if (currentTimeMs - lastPreparedTime < reconnectIntervalMs) {
                reconnectAttempts++;
                if (reconnectAttempts == 3) {
                    showError(ErrorCode.CONNECTION_FAIL);
                } else {
                    showStatus(StatusCode.RECONNECTING);
                }
            } else {
                reconnectAttempts = 0;
            }
        }
    }

    /**
     * The width and height passed in are not used for the ratio, because calculateVideoSizes in
     * this class reads the size from the active backend.
     */
    @Override
    public void onSizeChanged(int width, int height) {
        showStatus(StatusCode.PLAYING);
        calculateVideoSizes(width, height);
    }

    @Override
    public void onFrame(Socket socket, ByteBuffer frameData, InetSocketAddress addr) {
        // Frames that arrive before configureRtsp has run, or after releaseStreamer, are dropped.
        if (streamer != null) {
            streamer.feedData(frameData);
        }
    }

    @Override
    public void onMessage(String msg) {
        // Status text from the relay, such as "connectingSecurely" or the frame rate
        if (debug)
            Log.v(TAG, "Bridge message " + msg);
    }

    @Override
    public void onLocalUrl(String toPlay) {
        if (debug)
            Log.v(TAG, "READY CALLBACK " + toPlay);
        // Late callbacks are ignored once the fragment is closing or detached from its activity.
        if (closing || getActivity() == null) {
            return;
        }

        //If the surface is destroyed, then inform the user that we cannot show the video
        if (!surfaceReady) {
            if (debug)
                Log.v(TAG, "READY CALLBACK early return since !mIsSurfaceCreated");
            showError(ErrorCode.UNKNOWN);
            return;
        }
        try {
            // A null or empty address falls to the throw below. That exception is only logged, so
            // no error is shown to the user in this case.
            if (toPlay != null && !TextUtils.isEmpty(toPlay) && getActivity() != null) {
                showStatus(StatusCode.CONNECTED);
                showStatus(StatusCode.BUFFERING);
                startPlayback(toPlay);
            } else {
                throw new Exception("mMediaPlayer not found");
            }
        } catch (Exception e) {
            if (debug)
                Log.e(TAG, "Exception on loading video:", e);
        }
    }

    @Override
    public void onProperties(Properties properties) {
        // Before KitKat the MediaPlayer is always used, whatever the format.
        if (!isKitKatOrLater()) {
            createMediaPlayer();
            return;
        }

        // Expects the "video_format" property to be present, because detectCodec calls toLowerCase
        // on it.
        VideoCodec codec = detectCodec((String) properties.get("video_format"));
        switch (codec) {
            case H264:
                if (debug)
                    Log.v(TAG, "VideoEncodingCallback() video codec: h264");
                // Any earlier session is released before a new one replaces it.
                releaseStreamer();
                configureRtsp(properties);
                break;
            case MPEG:
                if (debug)
                    Log.v(TAG, "VideoEncodingCallback() video codec: mpeg");
                createMediaPlayer();
                break;
        }
    }

    /**
     * Matches case-insensitively anywhere in the text: "video/H264" gives H264, and any other
     * format, such as "mjpeg", falls back to MPEG.
     */
    private VideoCodec detectCodec(String videoFormat) {
        if (videoFormat.toLowerCase().contains("h264")) {
            return VideoCodec.H264;
        }
        return VideoCodec.MPEG;
    }

    /**
     * Only affects the MediaPlayer; with the stream session active this does nothing.
     */
    public synchronized void setMuted(boolean isMuted) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(isMuted ? 0f : 1f, isMuted ? 0f : 1f);
        }
    }

    @Override
    public void resetRender() {
        if (mediaSource != null) {
            mediaSource.getVideoRender().reset();
        }
    }

    /**
     * Records the prepare time that onReady compares against, and cancels the connect timeout
     * before starting playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            isLiveStreamStarting = false;
            lastPreparedTime = System.currentTimeMillis();
            handler.removeCallbacks(timeoutRunnable);
            mp.start();
        } catch (Exception e) {
            if (debug)
                Log.e(TAG, "media player release failed", e);
        }
    }

    @Override
    public void onError(String errMsg) {
        if (debug)
            Log.v(TAG, "StatusCallback called " + errMsg);
        // Errors are only acted on after the session expiry time has passed; before that they are
        // just logged.
        if (closing == false) {
            if (System.currentTimeMillis() > sessionExpireTime) {
                if (debug)
                    Log.i(TAG, "Terminate session due to SessionExpirTime");
                showError(ErrorCode.USER_SESSION_TIMEOUT);
            }
        }
    }

    @Override
    protected void openStream() {
        super.openStream();
        // While a live stream is still starting, no second connect is begun.
        if (isLiveStreamStarting) {
            return;
        }
        // Cancels any pending task so only one connect runs at a time.
        if (connectTask != null){
            connectTask.cancel(true);
        }
        connectTask = new ConnectTask(this);
        connectTask.execute();
    }

    /**
     * Holds the fragment weakly so that a pending task does not keep a destroyed fragment in
     * memory; each step does nothing if the fragment is gone.
     */
    public static class ConnectTask extends AsyncTask<Void, Void, Void> {
        WeakReference<VideoPlayerFragment> fragmentRef;

        ConnectTask(VideoPlayerFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            VideoPlayerFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showStatus(StatusCode.CONNECTING);
                fragment.handler.removeCallbacks(fragment.timeoutRunnable);
                // Removing the timeout before posting it means a repeated connect restarts the
                // 30-second timeout instead of adding a second one.
                fragment.handler.postDelayed(fragment.timeoutRunnable, 30000);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            VideoPlayerFragment fragment = fragmentRef.get();
            if (fragment == null){
                return null;
            }
            try {
                // Checked on the background thread, because the fragment may start closing after
                // the task was queued.
                if (fragment.closing || isCancelled()
                        || fragment.isLiveStreamStarting) {
                    if (fragment.debug)
                        Log.d(TAG,
                                "doInBackground early exit since mIsClosing==true");
                    fragment.showError(ErrorCode.UNKNOWN);
                    return null;
                }

                // Maps message keys to status texts the applet reports back, which arrive in
                // onMessage.
                HashMap<String, String> strings = new HashMap<>();
                strings.put("strBuffering", "buffering");
                strings.put("strWaitingForCamera", "waiting");
                strings.put("strConnectingSecurely", "connectingSecurely");
                strings.put("strCannotConnectToCameraPlain", "cannotConnectToCameraPlain");
                strings.put("strVideoPaused", "videopaused");

                if (fragment.debug)
                    Log.d(TAG,
                            "doInBackground connecting to "
                                    + fragment.url);

                // Checked again just before the applet is built, so a close during setup does not
                // leave a running applet behind.
                if (fragment.closing || isCancelled()) {
                    return null;
                }

                // The field is written here on the background thread and read by closeVideo to
                // tear the applet down.
                fragment.applet = new BridgeApplet(fragment, fragment.urlParams, strings);
                fragment.applet.start();
            } catch (Exception e) {
                if (fragment.debug)
                    Log.e(TAG, "doInBackground caught " + e, e);
            }
            return null;
        }
    }

    @Override
    protected void closeVideo() {
        super.closeVideo();
        try {
            if (connectTask != null) {
                connectTask.cancel(true);
                connectTask = null;
            }
            // The teardown runs off the calling thread. If no applet was ever created, the thread
            // finds a null reference and does nothing.
            new TeardownThread(applet).start();
        } catch (Exception e) {
            if (debug)
                Log.e(TAG, "Exception on closing video:", e);
        }
        try {
            // Both backends are released: a reconnect can switch from one to the other.
            releaseStreamer();
            releaseMediaPlayer();
            if (mediaController != null) {
                mediaController.setEnabled(false);
                mediaController.hide();
                mediaController = null;
            }
        } catch (Exception e) {
            if (debug)
                Log.e(TAG, "Exception on closing video:", e);
        }
    }

    @Override
    public void onStreamEvent(String params) {
        if (debug)
            Log.d(TAG, "ErrorCallback() " + params + " mIsClosing=" + closing);
        // Any event whose text contains "401", such as "RTSP/1.0 401 Unauthorized", is shown as
        // UNAUTHORIZED, and every other event as CONNECTION_FAIL.
        showError(params.contains("401") ? ErrorCode.UNAUTHORIZED : ErrorCode.CONNECTION_FAIL);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                setMuted(false);
                break;
            // On loss, focus is abandoned without pausing or muting the player.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                audioManager.abandonAudioFocus(this);
                break;
            // Ducking is handled by muting fully rather than lowering the volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                setMuted(true);
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (TextUtils.isEmpty(url)) {
            showError(ErrorCode.INVALID_URL);
            return view;
        }

        try {
            String encodedToken = URLEncoder.encode(videoToken, "utf-8");
            String tokenUrl;
            // With no token parameter present, one is appended with "&", which assumes the url
            // already has a query part.
            if (!(url.indexOf("X-videoToken") > -1)) {
                tokenUrl = url + "&X-videoToken=" + encodedToken;
            } else {
                // Replace the value of the existing X-videoToken parameter
                String str;
                int index;
                // Finds where the token's value ends: the next "&" after the parameter name, or -1
                // if it runs to the end of the url.
                index = url.indexOf("X-videoToken");
                index = url.indexOf("&", index);
                str = url.substring(0, url.indexOf("X-videoToken"));
                str = str + "X-videoToken" + "=";
                str = str + encodedToken;
                // For "cam?a=1&X-videoToken=old&b=2" with token "t", this gives
                // "cam?a=1&X-videoToken=t&b=2". With no trailing parameter, nothing follows the
                // new value.
                str = str + (index > -1 ? url.substring(index) : "");
                tokenUrl = str;
            }
            // Direct play uses the camera url as given
            if (useDirectUrl.equals("Y")) {
                this.urlParams.put("url", url);
            } else {
                this.urlParams.put("url", tokenUrl);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        urlParams.put("session_id", "foo");
        urlParams.put("auth_user", cameraUser);
        urlParams.put("auth_password", cameraPwd);
        urlParams.put("server_ip", serverIp);
        urlParams.put("server_port", serverPort);
        urlParams.put("logging", "on");

        // Sets the bridge socket's context before any applet is created in openStream, and clears
        // any applet from an earlier view.
        BridgeSocket.setContext(getActivity().getApplicationContext());
        applet = null;

        return view;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int arg1, int extra) {
        // Unsupported media gets its own error code, and every other failure is shown as
        // ERROR_PLAYING. Returning false makes MediaPlayer go on to call onCompletion, which does
        // nothing here.
        if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            showError(ErrorCode.UNSUPPORTED_FORMAT);
        } else {
            showError(ErrorCode.ERROR_PLAYING);
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false reports that no info event was handled.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards the lifecycle to the render view so it can resume and pause its drawing.
        if (mediaSource != null) {
            mediaSource.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mediaSource != null) {
            mediaSource.onPause();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int videoWidth, int videoHeight) {
        if (debug)
            Log.d(TAG, "videoWidth: " + videoWidth);

        if (debug)
            Log.d(TAG, "videoHeight: " + videoHeight);

        // Zero sizes, which MediaPlayer reports while the size is not yet known, are skipped, as
        // is every report while the stream session is the active backend.
        if (videoHeight == 0 || videoWidth == 0 || !usingMediaPlayer)
            return;

        showStatus(StatusCode.PLAYING);
        calculateVideoSizes(videoWidth, videoHeight);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showStatus(StatusCode.PREPARED);

        try {
            // Falls back to a DummyZoomMath when none has been supplied, because
            // calculateVideoSizes relies on zoomMath not being null.
            zoomMath = zoomMath != null ? zoomMath : new DummyZoomMath();
            zoomMath.setInverseX(false);

            // If any step here throws, the failure is only logged and mediaSource may stay null,
            // so attachToRender later shows UNKNOWN.
            mediaSource = new MediaSource(getActivity().getApplicationContext(), zoomMath, sourceListener);
            mediaSource.setAspectRatioListener(aspectRatioListener);
            mediaSource.setSurfaceEventsListener(surfaceEventsListener);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);

            mediaSource.setLayoutParams(params);
            ((ViewGroup) view).addView(mediaSource);
        } catch (Exception e) {
            if (debug) Log.d(TAG, "Error", e);
        }

        // The listener always returns true, so the fragment's root view consumes every touch even
        // when no surface listener is set.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (surfaceTouchListener != null) {
                    surfaceTouchListener.onSurfaceTouchEvent(event);
                }
                return true;
            }
        });
    }

    /**
     * Holds the applet weakly; if it has already been collected when the thread runs, teardown is
     * skipped.
     */
    private static class TeardownThread extends Thread {
        WeakReference<BridgeApplet> appletRef;

        public TeardownThread(BridgeApplet applet) {
            this.appletRef = new WeakReference<>(applet);
        }

        @Override
        public void run() {
            try {
                if (appletRef.get() != null) {
                    appletRef.get().tearDown();
                }
            } catch (Exception e) {
                Log.e(TAG, "error while tearing down applet", e);
            }
        }
    }

    @Override
    protected void calculateVideoSizes(int originalWidth, int originalHeight) {
        super.calculateVideoSizes(originalWidth, originalHeight);
        if (debug) {
            Log.v(TAG, "calculateVideoSizes() using media player: " + usingMediaPlayer);
        }

        int width, height;
        // The size comes from whichever backend is active, and the call returns early if that
        // backend does not exist.
        if (usingMediaPlayer){
            if (mediaPlayer == null) return;
            height = mediaPlayer.getVideoHeight();
            width = mediaPlayer.getVideoWidth();
        } else {
            if (streamer == null) return;
            width = streamer.getVideoWidth();
            height = streamer.getVideoHeight();
        }

        if (debug) {
            Log.v(TAG, "calculateVideoSizes() width: " + width
                    + ", height:" + height);
        }

        if (height == 0 || width == 0) {
            return;
        }

        // For example, 1920x1080 gives a horizontal ratio of 1.78. If zoomMath's ratio were 1.33,
        // this becomes a horizontal ratio of 1.33 and a vertical ratio of 0.75 (1.33 / 1.78). At
        // 640x480 the ratio of 1.33 is not larger, so the vertical ratio stays 1.
        float verticalRatio = 1f;
        float horizontalRatio = (float) width / height;

        if (horizontalRatio > zoomMath.getRatio()) {
            verticalRatio = zoomMath.getRatio() / horizontalRatio;
            horizontalRatio = zoomMath.getRatio();
        }

        mediaSource.getVideoRender().setAspectRatio(horizontalRatio, verticalRatio);
        zoomMath.setHDVideo(height >= AbstractZoomMath.HD_MIN_HEIGHT);
    }
}
