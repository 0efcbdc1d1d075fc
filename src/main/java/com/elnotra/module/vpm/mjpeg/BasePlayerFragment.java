package com.elnotra.module.vpm.mjpeg;

import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elnotra.module.vpm.utils.AbstractZoomMath;
import com.elnotra.module.vpm.utils.SnapshotConsumer;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AspectRatioListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.InjectorInterface;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.SurfaceEventsListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.SurfaceTouchListener;

/**
 * The base of both players: reads the arguments newInstance wrote, opens the stream when the
 * fragment starts and closes it when it stops, runs the connect timeout, and reports status and
 * errors to the VideoPlayerModule whose view holds it.
 */
public abstract class BasePlayerFragment extends Fragment implements InjectorInterface {
    private static final String TAG = "BasePlayerFragment";
    /** Added to this clock's time in every token, so that it matches the server's. */
    public static long timeOffset = 0;
    /** How long after connecting an error status is retried (ms); none: an error ends the try. */
    static final long AGGRESSIVE_TIMEOUT_MS = 0;
    /** How long a session lasts before USER_SESSION_TIMEOUT (ms). */
    private static final long SESSION_LENGTH_MS = 30 * 60 * 1000;

    /** The MediaPlayer callbacks of the RTSP player, and the reset its MediaSource asks for. */
    public interface PlayerCallback extends MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener,
            MediaPlayer.OnBufferingUpdateListener {
        void resetRender();
    }

    protected boolean debug, closing, stopped, surfaceReady, isLiveStreamStarting;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (debug) Log.w(TAG, "No picture within the connect timeout");
            showError(ErrorCode.CONNECTION_FAIL);
        }
    };
    protected long playStartTime, connectStartTime, sessionExpireTime, currentTimeMs, lastPreparedTime;
    /** A camera that comes back within this time of the last start counts as a quick reconnect. */
    protected long reconnectIntervalMs = 10000;
    protected int reconnectAttempts, connectFailures;
    protected String url, videoToken, cameraUser, cameraPwd, useDirectUrl, serverIp, serverPort;
    protected AbstractZoomMath zoomMath;
    protected AspectRatioListener aspectRatioListener;
    protected SurfaceTouchListener surfaceTouchListener;
    protected SnapshotConsumer snapshotListener;
    /** Follows the surface: pictures are read only while it can show them. */
    protected final SurfaceEventsListener surfaceEventsListener = new SurfaceEventsListener() {
        @Override
        public void onSurfaceReady(boolean ready) {
            surfaceReady = ready;
        }
    };
    protected final PlayerCallback sourceListener = this instanceof PlayerCallback ? (PlayerCallback) this : null;
    private ErrorListener errorListener;
    private StatusListener statusListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debug = (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Bundle args = getArguments();
        url = args.getString("camera_url");
        videoToken = args.getString("video_token");
        cameraUser = args.getString("camera_user");
        cameraPwd = args.getString("camera_pwd");
        useDirectUrl = args.getString("direct_play");
        // The relay reaches the camera at the host and port of the stream URL
        if (url != null) {
            Uri uri = Uri.parse(url);
            serverIp = uri.getHost();
            serverPort = String.valueOf(uri.getPort() < 0 ? 554 : uri.getPort());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is the VideoPlayerModule, which listens for the player's events
        if (container instanceof ErrorListener) errorListener = (ErrorListener) container;
        if (container instanceof StatusListener) statusListener = (StatusListener) container;
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
        openStream();
    }

    @Override
    public void onStop() {
        stopped = true;
        closeVideo();
        super.onStop();
    }

    /** Starts connecting; the players connect after this. */
    protected void openStream() {
        closing = false;
        connectStartTime = System.currentTimeMillis();
        sessionExpireTime = connectStartTime + SESSION_LENGTH_MS;
    }

    /** Stops the stream; the players release theirs after this. */
    protected void closeVideo() {
        closing = true;
        handler.removeCallbacks(timeoutRunnable);
    }

    /** Sends the next frame to the SnapshotConsumer. */
    public void requestSnapshot() {
    }

    /** Called with the video's size once it is known. */
    protected void calculateVideoSizes(int originalWidth, int originalHeight) {
        if (debug) Log.d(TAG, "Video size " + originalWidth + "x" + originalHeight);
    }

    /** Reports an error to the hosting module. */
    protected void showError(ErrorCode code) {
        if (debug) Log.d(TAG, "Error " + code);
        if (errorListener != null) errorListener.onError(code);
    }

    /** Reports a status to the hosting module. */
    protected void showStatus(StatusCode code) {
        if (debug) Log.d(TAG, "Status " + code);
        if (statusListener != null) statusListener.onStatusChange(code);
    }

    @Override
    public void setAspectRatioListener(AspectRatioListener listener) {
        aspectRatioListener = listener;
    }

    @Override
    public void setSnapshotConsumer(SnapshotConsumer consumer) {
        snapshotListener = consumer;
    }

    @Override
    public void setSurfaceTouchListener(SurfaceTouchListener listener) {
        surfaceTouchListener = listener;
    }

    @Override
    public void setZoomMath(AbstractZoomMath zoomMath) {
        this.zoomMath = zoomMath;
    }
}
