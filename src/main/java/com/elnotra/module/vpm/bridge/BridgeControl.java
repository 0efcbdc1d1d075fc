/*
 * Runs a single relay stream on its own com.normetro.core.Thread, with this object registered as
 * that thread's listener. start creates the thread; threadBegin then builds a BridgeTransport from
 * the applet's parameters on that thread and marks the stream ready. threadEnd stops the transport
 * and clears the thread field. stop shuts the transport down on the loop thread, asks the thread
 * to quit and waits for threadEnd. The started flag is never reset, so an instance that has been
 * stopped does not start again.
 */
package com.elnotra.module.vpm.bridge;

import android.util.Log;

import com.normetro.core.ThreadListener;

import java.io.IOException;
import java.util.HashMap;

/**
 * BridgeControl handles the setup, running and teardown of a single
 * video stream for BridgeApplet.
 *
 */
public class BridgeControl implements ThreadListener {
    private static final String TAG = "ICBridgeControl";

    private BridgeApplet bridgeApplet;
    private HashMap<String, String> parameters;
    private String streamName;
    private BridgeTransport transport;
    /**
     * These two fields are volatile because threadBegin and threadEnd write them on the loop
     * thread, while other threads read them in stop's wait loop and in BridgeApplet's readiness
     * polling.
     */
    private volatile com.normetro.core.Thread thread;
    private volatile boolean ready;
    private String movieId;
    private String version;
    private ProxyControl proxyControl;
    private boolean started;
    private boolean stopped;
    /**
     * Set by init and read in threadBegin, so init must be called before start for the intended
     * value to reach the transport.
     */
    private boolean delayCallback;
    private final BridgeCallback callback;

    private boolean debug = false;

    public BridgeControl(BridgeApplet bridgeApplet, BridgeCallback callback, String streamName, String version,
                         HashMap<String, String> parameters) {
        this.bridgeApplet = bridgeApplet;
        this.callback = callback;
        this.parameters = parameters;
        this.streamName = streamName;
        this.version = version;
        this.thread = null;
        this.transport = null;
        this.ready = false;
        this.movieId = "";
        this.proxyControl = null;
        this.started = false;
        this.stopped = false;
    }

    public void stop() {
        if (debug) Log.d(TAG, "BridgeControl.stop " + this.streamName);
        if (stopped) {
            return;
        }
        stopped = true;
        if (this.transport != null) {
            // Stopped on the loop thread, which alone touches the transport's timers and sockets.
            try {
                // invokeSync runs the transport's stop method on the loop thread and waits for it
                // to finish.
                this.thread.invokeSync(this.transport, "stop", new Class<?>[0], new Object[0]);
            } catch (IOException e) {
                // The loop has already ended, so nothing else touches them.
                this.transport.stop();
            }
            this.transport = null;
        }
        if (this.thread != null) {
            this.thread.quit();
            // Sleeps in 100 ms steps until threadEnd sets thread to null; an interrupt is only
            // logged and the wait continues.
            while (this.thread != null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    if (debug) Log.d(TAG, "BridgeControl.stop: " + e);
                }
            }
            if (debug) Log.d(TAG, "BridgeControl.stop finished " + this.streamName);
            this.thread = null;
        }
    }

    public void start(ProxyControl proxyControl) {
        try {
            if (debug) Log.d(TAG, "BridgeControl.start " + this.streamName);
            if (started) {
                return;
            }
            this.proxyControl = proxyControl;
            if (this.thread != null) {
                if (debug) Log.d(TAG, "BridgeControl.start: Thread already running, early return");
                return;
            }

            this.thread = com.normetro.core.Thread.create(this, "Bridge");
            // The flags are set only after create returns. If it throws, the exception is printed
            // and started stays false, so a later start can try again.
            started = true;
            stopped = false;
        } catch (Exception e) {
            e.printStackTrace();
            if (debug) Log.d(TAG, "BridgeControl.start: ", e);
        }
    }

    public void init(boolean delay) {
        if (debug) Log.d(TAG, "BridgeControl.init delayCallback=" + delay + " name=" + this.streamName);
        this.delayCallback = delay;
    }

    public void destroy() {
        if (debug) Log.d(TAG, "BridgeControl.destroy " + this.streamName);
    }

    /**
     * Returns "" until threadBegin has built the transport, and again once stop or threadEnd has
     * cleared it.
     */
    public String getRtspUrl() {
        if (this.transport == null) {
            if (debug) Log.d(TAG, "BridgeControl.GetRtspURL null m_transport");
            return "";
        }
        return this.transport.getLocalUrl();
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Stops the transport from the caller's thread and leaves the loop thread running.
     */
    public void stopStream() {
        this.movieId = "";
        this.transport.stop();
    }

    // Start the stream
    @Override
    public void threadBegin(com.normetro.core.Thread thread) {
        if (debug) Log.d(TAG, "BridgeControl.threadBegin " + this.streamName);
        // The transport is handed the loop thread, which it uses for its own work.
        this.transport = new BridgeTransport(thread, this.callback, this.streamName, this.version, this.parameters);
        String serverIp = bridgeApplet.getParameter("server_ip");
        String value = bridgeApplet.getParameter("server_port");
        // A missing server_port leaves 0; a non-numeric value throws NumberFormatException on the
        // loop thread.
        int serverPort = 0;
        if (value != null) {
            serverPort = Integer.parseInt(value);
        }
        value = bridgeApplet.getParameter("use_get");
        boolean useGet = false;
        if (value != null) {
            useGet = Boolean.parseBoolean(value);
        }
        String url = bridgeApplet.getParameter("url");
        String userid = bridgeApplet.getParameter("auth_user");
        String password = bridgeApplet.getParameter("auth_password");
        String osxsafari = bridgeApplet.getParameter("osxsafari");

        String videoToken = bridgeApplet.getParameter("video_token");

        this.transport.start(url, serverIp, serverPort, userid, password, useGet, delayCallback, this.proxyControl, osxsafari, videoToken);
        this.movieId = bridgeApplet.getParameter("movid");
        if (this.movieId == null) {
            this.movieId = "";
        }
        // ready is set only after transport.start returns, so a caller that saw isReady is true
        // finds a transport for getRtspUrl.
        this.ready = true;
        if (debug) Log.d(TAG, "BridgeControl.threadBegin Ready " + this.streamName);
    }

    // Stop the stream
    @Override
    public void threadEnd(com.normetro.core.Thread thread) {
        if (debug) Log.d(TAG, "BridgeControl.threadEnd " + this.streamName);
        // ready is cleared before the transport is torn down, so pollers stop treating this stream
        // as usable first.
        this.ready = false;
        if (this.transport != null) {
            this.transport.stop();
            this.transport = null;
        }
        // Clearing the field releases the wait loop in stop.
        this.thread = null;
    }

    @Override
    public boolean threadQuit(com.normetro.core.Thread thread) {
        if (debug) Log.d(TAG, "BridgeControl.threadQuit " + this.streamName);
        return true;
    }

}
