package com.elnotra.module.vpm.utils;

import android.view.MotionEvent;

/**
 * The listeners and codes through which the players, the audio sender and the module talk to the
 * app.
 */
public class VideoPlayerInterfaces {

    /** Errors a video player reports. */
    public enum ErrorCode {INVALID_URL, CONNECTION_FAIL, ERROR_PLAYING, UNKNOWN, UNAUTHORIZED, USER_SESSION_TIMEOUT, UNSUPPORTED_FORMAT}

    /** The steps of a video player, in the order they come. */
    public enum StatusCode {PREPARED, CONNECTING, CONNECTED, BUFFERING, PLAYING, RECONNECTING}

    /** Errors of the two-way audio sender. */
    public enum AudioErrorCode {UPLOAD_ERROR, MIC_INIT_ERROR, CONNECTION_FAIL, UNKNOWN}

    /** The steps of the two-way audio sender. */
    public enum AudioStatusCode {MIC_INITIALIZED, CONNECTED, UPLOADED}

    /** Receives the errors of a video player. */
    public interface ErrorListener {
        void onError(ErrorCode id);
    }

    /** Receives the status changes of a video player. */
    public interface StatusListener {
        void onStatusChange(StatusCode id);
    }

    /** Receives the errors of the audio sender. */
    public interface AudioErrorListener {
        void onError(AudioErrorCode id);
    }

    /** Receives the status changes of the audio sender. */
    public interface AudioStatusListener {
        void onStatusChange(AudioStatusCode id);
    }

    /** Receives the touches on the player's surface. */
    public interface SurfaceTouchListener {
        boolean onSurfaceTouchEvent(MotionEvent event);
    }

    /** Told the video's width to height ratio once the player knows it, and again when it changes. */
    public interface AspectRatioListener {
        void onAspectRatioChanged(float ratio);
    }

    /** Told when the player's surface can show pictures, and when it no longer can. */
    public interface SurfaceEventsListener {
        void onSurfaceReady(boolean ready);
    }

    /** What the module hands on to the player it hosts. */
    public interface InjectorInterface {
        void setAspectRatioListener(AspectRatioListener listener);

        void setSnapshotConsumer(SnapshotConsumer consumer);

        void setSurfaceTouchListener(SurfaceTouchListener listener);

        void setZoomMath(AbstractZoomMath zoomMath);
    }
}
