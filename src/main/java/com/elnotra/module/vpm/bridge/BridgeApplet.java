/*
 * Copies the caller's parameters, builds one or more BridgeControl streams in init, starts them in
 * start, and keeps a name map so callers can ask for each stream's local RTSP URL. Because start
 * calls init first, every start rebuilds the stream list from the current parameters. If
 * numdelaystreams is absent or zero, the single stream gets a random hex name and enters the name
 * map only after it starts. getRtspUrl and getCurrentRtspUrl can therefore poll for up to three
 * seconds until that stream reports ready. Shutdown is stop, which halts each stream's thread,
 * then destroy, which resets all state; tearDown runs both in that order.
 */
package com.elnotra.module.vpm.bridge;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// Container for multiple BridgeControl streams.
//
// When "numdelaystreams" is set, up to 10 streams named "stream1".."streamN"
// are created. When it is zero, a single stream with a random name is
// created and used for calls without an appname.
//
public class BridgeApplet {
    private static final String TAG = "BridgeApplet";
    private static final String VERSION = "1.0.1";
    private static final int MAX_DELAYED_STREAMS = 10;
    private static final long STREAM_DELAY_ID = 1;
    private static final int DEFAULT_PORT = 5900;
    private static final int READY_TIMEOUT_MS = 3 * 1000;

    /**
     * Private copy of the constructor's params, read through getParameter by this class and by
     * each BridgeControl for server, port and auth settings; extraParams is handed unchanged to
     * every stream.
     */
    private final HashMap<String, String> parameters = new HashMap<String, String>();
    private HashMap<String, String> extraParams;
    private int streamCount = 0;
    private int nextStreamId = 0;
    private String streamName = null;
    private boolean delayStart = false;

    /**
     * streamsByName serves lookups by appname, while streamList keeps creation order and is what
     * start, stop and destroy walk.
     */
    private HashMap<String, BridgeControl> streamsByName = new HashMap<String, BridgeControl>();
    private ArrayList<BridgeControl> streamList = new ArrayList<BridgeControl>();
    private BridgeCallback callback;
    private ProxyControl proxyControl = null;

    private boolean debug = false;

    public BridgeApplet(BridgeCallback callback, HashMap<String, String> params, HashMap<String, String> extraParams) {
        this.callback = callback;
        this.parameters.putAll(params);

        this.extraParams = extraParams;
    }

    /**
     * Polls in a tight loop without sleeping until the named stream exists and is ready, returning
     * false once more than timeout ms have passed; with READY_TIMEOUT_MS of 3000, a stream that
     * never becomes ready keeps the caller busy for just over three seconds.
     */
    private boolean waitUntilReady(String appname, int timeout) {
        Date start = new Date();
        boolean ready = false;
        while (!ready) {
            Date end = new Date();
            long difference = end.getTime() - start.getTime();
            if (difference > timeout) {
                if (debug) Log.d(TAG, "BridgeApplet.WaitUntilReady: Err! Wait Timeout");
                return false;
            }
            BridgeControl stream = streamsByName.get(appname);
            ready = (stream != null) && stream.isReady();
        }
        return true;
    }

    /**
     * Asks the default ProxySelector for the proxies of a fixed https URI and keeps the first one
     * that has a socket address in a local variable; any exception is printed rather than thrown.
     */
    private void detectProxySettings() {
        if (debug) Log.d(TAG, "Entering detect_proxy_settings...");
        Proxy proxy = null;
        try {
            if (ProxySelector.getDefault() != null) {
                List<Proxy> proxylist = ProxySelector.getDefault().select(new URI("https://www.proxycheck.example"));

                for (Iterator<Proxy> iter = proxylist.iterator(); iter.hasNext(); ) {
                    Proxy candidate = iter.next();
                    if (debug) Log.d(TAG, "Internet proxy type : " + candidate.type());
                    InetSocketAddress addr = (InetSocketAddress) candidate.address();
                    // A direct, no-proxy entry has a null address, which is the case logged here.
                    if (addr == null) {
                        if (debug) Log.d(TAG, "No Internet Proxy Found");
                    } else {
                        if (debug) Log.d(TAG, "Internet Found proxy : " + addr.getHostName() + ":" + addr.getPort());
                        if (proxy == null) {
                            proxy = candidate;
                        }
                    }
                }
            } else if (debug) Log.d(TAG, "No Internet Proxy Found. Null proxySelector.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an absent key, and callers treat null as "use the default".
     */
    public String getParameter(String param) {
        String rc = parameters.get(param);
        if (debug) Log.e(TAG, "BridgeApplet#getParameter " + param + " :: " + rc);
        return rc;
    }

    public boolean init() {
        this.streamName = null;
        this.delayStart = false;
        this.streamCount = 0;
        this.nextStreamId = 0;
        this.streamsByName.clear();
        this.streamList.clear();
        this.proxyControl = null;

        String value = getParameter("numdelaystreams");
        if (value != null) {
            // A non-numeric value throws NumberFormatException, which is not caught here, so it
            // propagates out of init and start.
            this.streamCount = Integer.parseInt(value);
        }
        if (debug) Log.d(TAG, "BridgeApplet.init()... Applet Version=" + VERSION);
        // For example, "3" creates stream1, stream2 and stream3, each mapped by name at once. An
        // absent value or "0" creates one randomly named stream. A value above 10 or below zero
        // creates no stream, yet init still returns true.
        if (this.streamCount == 0) {
            // The random int is masked to its low 16 bits, so the name has at most four hex
            // digits; for example, 0x1a2b becomes "1a2b".
            this.streamName = Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE) & 0xffff);
            value = getParameter("delay_start");
            boolean delay_start = false;
            if (value != null) {
                delay_start = Boolean.parseBoolean(value);
            }
            this.delayStart = true;
            if (this.streamList.size() != 0) {
                Log.e(TAG, "BridgeApplet.init() attempting to create multiple streams, early return");
                return false;
            }

            // Unlike the numbered streams, this one is kept only in streamList until start maps it
            // by name.
            BridgeControl stream = new BridgeControl(this, callback, this.streamName, VERSION, this.extraParams);
            this.streamList.add(stream);
            stream.init(delay_start);
        } else if (this.streamCount <= MAX_DELAYED_STREAMS) {
            int i = 0;
            while (i < this.streamCount) {
                // The pre-increment makes the first name "stream1", not "stream0".
                String streamName = "stream" + ++i;
                BridgeControl stream = new BridgeControl(this, callback, streamName, VERSION, this.extraParams);
                this.streamList.add(stream);
                this.streamsByName.put(streamName, stream);
                stream.init(true);
            }
        }
        return true;
    }

    // Get an appname's RTSP url
    public String getRtspUrl(String appname) {
        // Returns "" on a null appname, on a timeout or on any exception. If the stream is missing
        // or not yet ready, it waits and then reads the map again, because start may have added
        // the stream in the meantime.
        try {
            if (appname == null) throw new Exception("null appName");
            if (debug) Log.d(TAG, "BridgeApplet.GetRtspURL appname=" + appname);
            BridgeControl stream = streamsByName.get(appname);
            if ((stream == null) || !stream.isReady()) {
                if (debug) Log.d(TAG, "BridgeApplet.GetRtspURL: Wait for applet to initialize");
                if (waitUntilReady(appname, READY_TIMEOUT_MS) == false) {
                    return "";
                }
                stream = streamsByName.get(appname);
            }
            return stream.getRtspUrl();
        } catch (Exception e) {
            e.printStackTrace();
            if (debug) Log.d(TAG, "BridgeApplet.GetRtspURL: Caught exception" + e);
        }
        return "";
    }

    /**
     * init clears and recreates the streams before anything starts; if init returns false, no
     * stream is started.
     */
    public void start() {
        if (init() == false) {
            return;
        }
        if (debug) Log.d(TAG, "BridgeApplet.start()...: numStreams=" + this.streamCount);
        // Checks the proxy thread every 100 ms and gives up on the whole start after about one
        // second, before any stream is started.
        if (this.proxyControl != null) {
            this.proxyControl.start();
            long startTime = new Date().getTime();
            while (!this.proxyControl.isRunning()) {
                long endTime = new Date().getTime();
                if (endTime - startTime > 1000) {
                    Log.d(TAG, "BridgeApplet.start(): timeout waiting for thread to start");
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }
        Iterator<BridgeControl> streamIter = this.streamList.iterator();
        while (streamIter.hasNext()) {
            BridgeControl stream = streamIter.next();
            // Every stream gets the same proxy control, which may be null, and starts its own loop
            // thread.
            stream.start(this.proxyControl);
        }
        if (this.delayStart) {
            // The single stream is put in the name map only here, after it has started.
            if ((this.streamName != null) && (this.streamList.size() > 0)) {
                streamsByName.put(this.streamName, streamList.get(0));
            } else {
                if (debug) Log.d(TAG, "BridgeApplet.start(): null Stream Name");
            }
        }
    }

    /**
     * The proxy control is stopped and dropped first. Each BridgeControl.stop then blocks until
     * its thread has ended, so this returns only after all stream threads finish.
     */
    public void stop() {
        if (debug) Log.d(TAG, "BridgeApplet.stop()");
        if (this.proxyControl != null) {
            this.proxyControl.stop();
            this.proxyControl = null;
        }
        Iterator<BridgeControl> streamIter = this.streamList.iterator();
        while (streamIter.hasNext()) {
            BridgeControl stream = streamIter.next();
            stream.stop();
        }
    }

    /**
     * Only the name map is consulted, so an unknown name, or the single stream before start maps
     * it, just returns.
     */
    public synchronized void stopStream(String appname) {
        try {
            if (appname == null) throw new Exception("null appName");
            Log.d(TAG, "BridgeApplet.stop_stream " + appname);
            BridgeControl stream = this.streamsByName.get(appname);
            if (stream == null) {
                if (debug) {
                    Log.d(TAG, "BridgeApplet.stop_stream " + appname + " error, unable to find stream");
                }
                return;
            }
            stream.stopStream();
        } catch (Exception e) {
            e.printStackTrace();
            if (debug) Log.d(TAG, "BridgeApplet.stop_manual: Caught exception", e);
        }
    }

    /**
     * Clears the names and lists, so until the next start, getRtspUrl waits out its timeout and
     * returns "".
     */
    public void destroy() {
        if (debug) Log.d(TAG, "BridgeApplet.destroy()");
        Iterator<BridgeControl> streamIter = this.streamList.iterator();
        while (streamIter.hasNext()) {
            BridgeControl stream = streamIter.next();
            stream.destroy();
        }
        this.streamName = null;
        this.delayStart = false;
        this.streamCount = 0;
        this.nextStreamId = 0;
        this.streamsByName.clear();
        this.streamList.clear();
    }

    /**
     * Stops the relay (both connections) and frees its streams.
     */
    public void tearDown() {
        // stop must come first, while the streams are still in streamList; if destroy ran first,
        // the list would be cleared and their threads would never be told to quit.
        stop();
        destroy();
    }

    // Get the current rtspUrl for legacy rtsp url support
    public String getCurrentRtspUrl() {
        // In numbered-stream mode streamName is null, so this returns "" through getRtspUrl's null
        // check.
        return this.getRtspUrl(this.streamName);
    }

    public String getVersion() {
        return VERSION;
    }

}
