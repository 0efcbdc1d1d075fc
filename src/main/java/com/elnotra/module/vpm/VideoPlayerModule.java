package com.elnotra.module.vpm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.elnotra.module.vpm.mjpeg.BasePlayerFragment;
import com.elnotra.module.vpm.mjpeg.MjpegPlayerFragment;
import com.elnotra.module.vpm.mjpeg.VideoPlayerFragment;
import com.elnotra.module.vpm.utils.AbstractZoomMath;
import com.elnotra.module.vpm.utils.AudioStreamer;
import com.elnotra.module.vpm.utils.SnapshotConsumer;
import com.elnotra.module.vpm.utils.SnapshotFetcher;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AspectRatioListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AudioErrorCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AudioErrorListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AudioStatusCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AudioStatusListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.InjectorInterface;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusCode;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.StatusListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.SurfaceTouchListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hosts one player fragment inside itself, using its own view id as the container, and relays
 * listener events to the caller.
 */
public class VideoPlayerModule extends FrameLayout implements AudioErrorListener, AudioStatusListener, ErrorListener, InjectorInterface, StatusListener {

    /**
     * Fetches a single JPEG without a player view; only the application context is kept, so a
     * stored Snapshot never holds an Activity.
     */
    public static class Snapshot {

        private Context appContext;

        /**
         * Create an instance of Snapshot
         *
         * @param c : The required context
         */
        public Snapshot(Context c) {
            //
            // Get application context
            //
            appContext = c.getApplicationContext();
        }

        /**
         * Use getCameraSnapshot to get a snapshot from a camera.
         *
         * @param appname : name of the camera app.
         * @param host    : camera/gateway host
         * @param user    : Username
         * @param pwd     : Password
         * @param snapURL : URL to generate snapshot
         * @return : JPEG image as byte array
         * @throws Exception : Exception from call
         */
        public byte[] getCameraSnapshot(String appname, String host, String user, String pwd, String snapURL) throws Exception {
            //
            // Get the camera snapshot
            //
            SnapshotFetcher snapshotFetcher = new SnapshotFetcher(appContext.getApplicationContext());
            // A new fetcher is built for every call; nothing is cached between snapshots.
            return snapshotFetcher.getSnapshot(appname, snapURL, host, user, pwd);
        }

    }

    /**
     * Factory class to build different types of streams dynamically. If it is RTSP, it will return VideoPlayerFragment, if it is HTTP, MjpegPlayerFragment is returned.
     */
    private static class StreamFactory {

        /**
         * Return an instance of VideoPlayerFragment or MjpegPlayerFragment depending on the URL provided. If the URL starts with rtsp or rtsps, VideoPlayerFragment will be returned.
         * MjpegPlayerFragment will be returned if the URL starts with "http". Otherwise null will be returned.
         *
         * @param params an array of string parameters
         *               <br/>params[0] : The rtsp(s) or http URL for the player.
         *               <br/>params[1] : Video token for the stream.
         *               <br/>params[2] : The username for authentication
         *               <br/>params[3] : The password for authentication.
         *               <br/>params[4] : Mute flag, "Y" or "N".
         * @return an instance of VideoPlayerFragment or MjpegPlayerFragment depending on the URL provided
         */
        public static Fragment createStream(String... params) {
            // Both rtsp schemes go to the RTSP player. Any other URL beginning with "http", https
            // included, goes to MJPEG. Fewer than five params throws
            // ArrayIndexOutOfBoundsException.
            if (params[0].startsWith("rtsps://") || params[0].startsWith("rtsp://")) {
                // Is RTSP URL.
                return VideoPlayerFragment.newInstance(params[0], params[1], params[2], params[3], params[4]);
            } else if (params[0].startsWith("http")) {
                // Is MJPEG URL. e.g. http://ipcam-ip
                return MjpegPlayerFragment.newInstance(params[0], params[1], params[2], params[3], params[4]);
            }

            // An unsupported scheme gives null; playLiveVideo reports it as INVALID_URL.
            return null;
        }


    }

    private static final String TAG = VideoPlayerModule.class.getName();
    /**
     * Static, so one certificate is shared by every player in the process; -1 means none has been
     * set.
     */
    private static int certificateResId = -1;
    private static String certificatePwd;
    /**
     * Starts at 1; generateViewId wraps back to 1, so 0 and View.NO_ID are never issued.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);
    private AudioStreamer audioSender = null;

    // Listeners
    // User-defined
    private AudioErrorListener audioErrorListener;
    private AudioStatusListener audioStatusListener;
    private ErrorListener errorListener;
    private StatusListener statusListener;
    private boolean debuggable;
    private FragmentManager fragmentManager;

    /**
     * Create an instance of VideoPlayerModule with the default value
     *
     * @param context : The android context
     */
    public VideoPlayerModule(Context context) {
        super(context);

        initialize();
    }

    /**
     * Create an instance of VideoPlayerModule
     *
     * @param context : The android context
     * @param attrs   : The Attribute set
     */
    public VideoPlayerModule(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    /**
     * Create an instance of VideoPlayerModule with the provided style.
     *
     * @param context  : The android context
     * @param attrs    : The Attribute set
     * @param defStyle : The definition style.
     */
    public VideoPlayerModule(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    // Private methods
    private String createSessionToken(String appName, String login) {
        //
        // Compute time stamp
        //
        long mytstamp = System.currentTimeMillis() + BasePlayerFragment.timeOffset;
        // Same token layout as getMjpegSessionUrl, without the "-m" suffixes.
        String signature = RequestSigner.sign(appName, login, mytstamp);

        return "app=" + appName + ";login=" + login + ";ts=" + mytstamp + ";sig=" + signature;
    }

    @SuppressLint("NewApi")
    private void initialize() {
        // An id from XML is kept. Otherwise one is generated, because fragments are added and
        // found through getId().
        if (getId() == View.NO_ID) {

            setId(generateViewId());
        }
        //
        // Determine if application is debuggable with the provided context. Context can be activity
        //
        Context context = getContext();
        // Only an Activity context enables debug logging; with any other context, exceptions in
        // play and stop are swallowed silently.
        if (context != null && (context instanceof Activity)) {
            debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
    }

    /**
     * Helper method to generate unique id for each video player.
     *
     * @return A new id
     */
    public static int generateViewId() {
        // Returns the current counter value and advances it by CAS, retrying if another thread
        // moved it first. Example: at 0xFFFFFF it returns 16777215 and stores 1, so ids stay below
        // 0x1000000, under aapt-generated ids such as 0x7F...... .
        int newValue;

        do {
            newValue = viewIdCounter.get();
            int nextValue = newValue + 1;
            // max 24bits id
            if (nextValue > 0xFFFFFF) {
                nextValue = 1;
            }
            if (viewIdCounter.compareAndSet(newValue, nextValue)) {
                break;
            }
        } while (true);

        return newValue;
    }

    /**
     * Static method to return the saved certificate password
     *
     * @return : Digital certificate password, return null if it is not defined.
     */
    public static String getCertificatePwd() {
        return certificatePwd;
    }

    /**
     * Static method to return the resource ID for digital certificate.
     *
     * @return : Resource ID to digital certificate. Return -1 as default.
     */
    public static int getCertificateResId() {
        return certificateResId;
    }

    /**
     * Static call to form a formData encoded based on the signature generated for obtaining the MJPEG stream.
     *
     * @param appname
     * @param url
     * @param key
     * @return encoded form data
     */
    public static String getMjpegSessionUrl(String appname, String url, String key) {
        //
        // Compute time stamp
        //
        String security_url = "";
        // Uses the same time offset as createSessionToken, so both kinds of token carry the same
        // adjusted clock.
        long mytstamp = System.currentTimeMillis() + BasePlayerFragment.timeOffset;
        // Both login and app name get "-m" for MJPEG tokens; key "abc" becomes login "abc-m".
        String myuid = key + "-m";
        String myappname = appname + "-m";
        String signature = RequestSigner.sign(myappname, myuid, mytstamp);
        String formdata = "app=" + myappname + ";login=" + myuid + ";ts=" + mytstamp + ";sig=" + signature;

        try {
            // "&" is appended, so url must already contain a query string. The token is
            // URL-encoded because '=' and ';' would otherwise split the query.
            security_url = url + "&X-videoToken=" + URLEncoder.encode(formdata, "utf-8");

        } catch (UnsupportedEncodingException e) {
            //
            // Do nothing here
            //
            security_url = "";
        }

        // The signed token is not written to the log
        Log.d("VPM", "getMjpegSessionUrl:" + url);
        // An empty string means the URL could not be built; UTF-8 is a required charset on every
        // Java platform, so that path is not reached in practice.
        return security_url;

    }

    /**
     * Static call to return the version of the current video player module.
     *
     * @return : The version in string format
     */
    public static String getVersion() {
        return BuildConfig.MODULE_VERSION;
    }

    /**
     * Set the digital certificate resource and its password.
     *
     * @param resid : The resource ID
     * @param pwd   : The password to the certificate.
     */
    public static void setCertificate(int resid, String pwd) {
        // Static: it applies to every VideoPlayerModule in the process.
        certificateResId = resid;
        certificatePwd = pwd;
    }

    /**
     * Release all the internal resources.
     */
    public void onClose() {
        // Audio is not stopped here, only detached from this view's listeners; stopSendingAudio
        // calls stopCall.
        if (audioSender != null) {
            audioSender.clearListeners();
        }


        // Once cleared, later callbacks are dropped by the null checks in onError and
        // onStatusChange until new listeners are set.
        errorListener = null;
        statusListener = null;
        audioErrorListener = null;
        audioStatusListener = null;
    }

    @Override
    protected void onDetachedFromWindow() {

        // Listeners are cleared before the view leaves the window; after reattaching, they must be
        // passed again.
        onClose();

        super.onDetachedFromWindow();
    }

    @Override
    public void onError(final AudioErrorCode id) {
        if (audioErrorListener != null) {
            // Audio callbacks are posted to the UI thread through this view, so the listener runs
            // there whatever thread reported it.
            post(new Runnable() {

                @Override
                public void run() {
                    // onClose may have cleared the listener before this ran
                    if (audioErrorListener != null) {
                        audioErrorListener.onError(id);
                    }
                }
            });
        }
    }

    @Override
    public void onError(ErrorCode id) {
        // Video callbacks are delivered directly on the reporting thread, with no post.
        if (errorListener != null) {
            errorListener.onError(id);
        }
    }

    @Override
    public void onStatusChange(final AudioStatusCode id) {
        if (audioStatusListener != null) {
            post(new Runnable() {

                @Override
                public void run() {
                    // onClose may have cleared the listener before this ran
                    if (audioStatusListener != null) {
                        audioStatusListener.onStatusChange(id);
                    }
                }
            });
        }
    }

    @Override
    public void onStatusChange(StatusCode id) {
        if (statusListener != null) {
            statusListener.onStatusChange(id);
        }
    }

    /*
     * Play live video stream with the provided parameters
     */
    public void playLiveVideo(String appName, String streamURL, String loginId, String id, String password, ErrorListener errorListener, StatusListener statusListener) {
        // Every exception, including ClassCastException when the context is not a FragmentActivity
        // and no manager was set, is caught and only logged when debuggable.
        try {
            setErrorListener(errorListener);
            setStatusListener(statusListener);

            // Generate new token
            String token = createSessionToken(appName, loginId);

            // A manager from setFragmentManager takes precedence over the activity's support
            // manager.
            FragmentManager fragmentManager = this.fragmentManager;

            if (fragmentManager == null) {
                fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Remove the player already in this container
            if (fragmentManager.findFragmentById(getId()) != null) {
                // The old player is removed even when createStream returns null, which leaves the
                // container empty.
                ft.remove(fragmentManager.findFragmentById(getId()));
            }

            // Mute when no app name is given
            String mute = appName == null || appName.isEmpty() ? "Y" : "N";

            // loginId only goes into the token; id is passed as the stream username.
            Fragment fragment = StreamFactory.createStream(streamURL, token, id, password, mute);

            // Initiate and attach stream
            if (fragment != null) {
                ft.replace(this.getId(), fragment);
            }
            // Callback to report invalid URL
            else {
                // Reported synchronously on this thread to the listener that was just set.
                onError(ErrorCode.INVALID_URL);
            }

            // commit() is asynchronous, so the new fragment is not findable until pending
            // transactions run; setters called right after may find no player.
            ft.commit();
        } catch (Exception e) {
            if (debuggable) {
                Log.w(TAG, "Could not play live video: ", e);
            }
        }
    }

    /*
     * Request the player to send a JPEG snapshot asynchronously from the current stream. This method is an asynchronous call.
     */
    public void requestSnapshot() {
        FragmentManager fm = this.fragmentManager;

        if (fm == null) {
            fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        }

        // Does nothing when no player is attached to this container.
        Fragment fragment = fm.findFragmentById(this.getId());
        if (fragment != null) {
            if (fragment instanceof InjectorInterface) {
                BasePlayerFragment player = (BasePlayerFragment) fragment;
                player.requestSnapshot();
            }
        }

    }

    /*
     * Use this method to set the aspect ratio listener. Use to callback when the player is ready to show the video.
     */
    @Override
    public void setAspectRatioListener(AspectRatioListener listener) {
        // Only the player attached now receives the listener; after each playLiveVideo it has to
        // be set again.
        FragmentManager fm = this.fragmentManager;

        if (fm == null) {
            fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        }

        Fragment fragment = fm.findFragmentById(this.getId());
        if (fragment != null) {
            if (fragment instanceof InjectorInterface) {
                InjectorInterface player = (InjectorInterface) fragment;
                player.setAspectRatioListener(listener);
            }
        }
    }

    /**
     * Set the audio error listener to get any of the errors/warnings reported while streaming audio
     *
     * @param l : The audio error listener
     */
    public void setAudioErrorListener(AudioErrorListener l) {
        audioErrorListener = l;
    }

    /**
     * Set the audio status listener to get status of the operations.
     *
     * @param l : The listener for status events of type AudioStatusCode.
     */
    public void setAudioStatusListener(AudioStatusListener l) {
        audioStatusListener = l;
    }

    /**
     * Set the error listener
     *
     * @param l : The listener to receive errors for video player.
     */
    public void setErrorListener(ErrorListener l) {
        errorListener = l;
    }

    /**
     * Set custom fragment manager for this class
     *
     * @param m : FragmentManager to be used
     */
    public void setFragmentManager(FragmentManager m) {
        // Must stay the same between play and stop calls, since every lookup uses whichever
        // manager is current.
        fragmentManager = m;
    }

    @Override
    public void setSnapshotConsumer(SnapshotConsumer consumer) {
        FragmentManager fm = this.fragmentManager;

        if (fm == null) {
            fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        }

        Fragment fragment = fm.findFragmentById(this.getId());
        if (fragment != null) {
            if (fragment instanceof InjectorInterface) {
                InjectorInterface player = (InjectorInterface) fragment;
                player.setSnapshotConsumer(consumer);
            }
        }

    }

    /*
     * Set the status listener
     *
     * @param l : The listener for status events of type StatusCode.
     */
    public void setStatusListener(StatusListener l) {
        statusListener = l;
    }

    @Override
    public void setSurfaceTouchListener(SurfaceTouchListener listener) {
        FragmentManager fm = this.fragmentManager;

        if (fm == null) {
            fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        }

        Fragment fragment = fm.findFragmentById(this.getId());
        if (fragment != null) {
            if (fragment instanceof InjectorInterface) {
                InjectorInterface player = (InjectorInterface) fragment;
                player.setSurfaceTouchListener(listener);
            }
        }

    }

    @Override
    public void setZoomMath(AbstractZoomMath zoomMath) {
        FragmentManager fm = this.fragmentManager;

        if (fm == null) {
            fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
        }

        Fragment fragment = fm.findFragmentById(this.getId());
        if (fragment != null) {
            if (fragment instanceof InjectorInterface) {
                InjectorInterface player = (InjectorInterface) fragment;
                player.setZoomMath(zoomMath);
            }
        }
    }

    /*
     * Set the relevant data to start sending audio to the camera
     *
     * @param appname : appname
     * @param host    : host
     * @param streamid  : streamid
     * @param user    : user
     * @param pwd     : pwd
     */
    public void startSendingAudio(String appname, String host, String streamid, String user, String pwd, AudioErrorListener errorListener, AudioStatusListener statusListener) {
        // AudioStreamer comes from getInstance(); the context is set only on first use from this
        // view.
        if (audioSender == null) {
            audioSender = AudioStreamer.getInstance();

            audioSender.setContext(getContext());
        }

        // A null listener keeps the previous one, unlike playLiveVideo, which overwrites with
        // whatever is passed.
        if (errorListener != null) {
            audioErrorListener = errorListener;
        }

        if (statusListener != null) {
            audioStatusListener = statusListener;
        }

        //
        // Generate session token
        //
        String token = createSessionToken(appname, streamid);

        //
        // Begin sending audio
        //
        audioSender.startStreaming(host, user, pwd, token, this, this);
    }

    /*
     * Stop the live video and remove the player from this container.
     */
    public void stopLiveVideo() {
        try {
            // Listeners are cleared first so the removal below reports nothing to the caller.
            errorListener = null;
            statusListener = null;

            FragmentManager fragmentManager = this.fragmentManager;

            if (fragmentManager == null) {
                fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();

            // Remove the player in this container
            if (fragmentManager.findFragmentById(getId()) != null) {
                ft.remove(fragmentManager.findFragmentById(getId()));
            }
            ft.commit();
            // Runs the removal now, so the container is empty when this returns. Exceptions here
            // are caught below.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            if (debuggable) {
                Log.w(TAG, "Could not stop live video: ", e);
            }
        }
    }

    /*
     * Stop sending audio to the camera
     */
    public void stopSendingAudio() {
        if (audioSender == null) {
            // Stops through the getInstance() streamer even if this view never started audio.
            audioSender = AudioStreamer.getInstance();
        }

        audioSender.stopCall();
    }

}
