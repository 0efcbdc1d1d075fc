/*
 * Downloads one JPEG snapshot from a camera URL over HTTPS and returns its bytes. getSnapshot
 * checks its arguments, stores them in fields and calls fetchSnapshot. fetchSnapshot builds a
 * signed, time-stamped token, appends it to the URL, sends a GET with Basic authorization and
 * reads the whole body into memory. Non-200 replies become exceptions, with 401 told apart from
 * other failures. One HttpsClient is held at a time and disconnected before each request and again
 * when it ends; since every call overwrites the fields, calls from several threads on one instance
 * share that state.
 */
package com.elnotra.module.vpm.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.elnotra.module.vpm.RequestSigner;
import com.elnotra.module.vpm.mjpeg.BasePlayerFragment;
import com.normetro.http.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class SnapshotFetcher {

    private static final String TAG = "SnapshotFetcher";

    private HttpsClient httpRequest;

    private boolean debug;

    private final Context context;

    private String appName;

    private String url;

    private String login;

    private String user;

    private String password;

    public SnapshotFetcher(Context context) {
        this.context = context;
        // Logging below is enabled only in debuggable builds.
        this.debug = (context.getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The timestamp is the device clock shifted by timeOffset. With app "A", login "L" and
     * timestamp 1000, the result is "app=A;login=L;ts=1000;sig=" followed by the signature
     * RequestSigner computes from those same three values.
     */
    private String buildSignedToken(String appName, String login) {
        long timestamp = System.currentTimeMillis() + BasePlayerFragment.timeOffset;
        String signature = RequestSigner.sign(appName, login, timestamp);

        StringBuilder stringBuilder = new StringBuilder()
                .append("app=").append(appName).append(";")
                .append("login=").append(login).append(";")
                .append("ts=").append(timestamp).append(";")
                .append("sig=").append(signature);

        return stringBuilder.toString();
    }

    /**
     * Both handled codes throw; any other code returns normally, which leaves fetchSnapshot
     * returning null.
     */
    private void throwForStatus(VideoPlayerInterfaces.ErrorCode errorCode, int statusCode) throws Exception {
        switch (errorCode) {
            case UNAUTHORIZED:
                throw new Exception("Unauthorized user. Http status: " + statusCode);
            case CONNECTION_FAIL:
                throw new Exception("Connection failed. Http status: " + statusCode);
        }
    }

    private byte[] fetchSnapshot() throws Exception {

        long startTime = System.currentTimeMillis();
        int retryCount = 0;
        InputStream httpInput = null;
        HttpBodyStream bodyStream = null;

        try {
            String signedToken = buildSignedToken(appName, login);

            // Disconnects the client of a previous request before replacing it.
            releaseRequest();
            httpRequest = new HttpsClient(context);

            // The token is appended after '&', so url is expected to already carry a query part.
            String urlWithToken = url + "&X-videoToken=" +
                    URLEncoder.encode(signedToken, "utf-8");

            String auth = "Basic " + Base64.encodeBytes((user + ":" + password).getBytes());

            httpRequest.setUrl(urlWithToken).setMethod("GET").putHeader("Authorization", auth);
            if (debug) Log.d(TAG, "Connecting to " + url + " retryCount=" + retryCount);
            HttpsURLConnection httpConnection = httpRequest.open();
            httpConnection.connect();

            int actualStatusCode = httpConnection.getResponseCode();
            if (debug)
                Log.d(TAG, "Request finished, status = " + actualStatusCode + " retryCount=" + retryCount);
            if (actualStatusCode == HttpURLConnection.HTTP_OK) {
                httpInput = httpConnection.getInputStream();
            } else {
                if (debug) {
                    Log.d(TAG, "HTTP request returned :" + actualStatusCode + " retryCount=" + retryCount);
                }

                VideoPlayerInterfaces.ErrorCode errorCode = VideoPlayerInterfaces.ErrorCode.CONNECTION_FAIL;
                if (actualStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    errorCode = VideoPlayerInterfaces.ErrorCode.UNAUTHORIZED;
                }
                throwForStatus(errorCode, actualStatusCode);
            }

            // Reached with null only when a non-200 status did not throw.
            if (httpInput == null) {
                releaseRequest();
                return null;
            }

            // Reads in 8 KB chunks until end of stream, holding the whole body in memory.
            bodyStream = new HttpBodyStream(httpInput);
            byte[] chunk = new byte[8192];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;
            while ((read = bodyStream.read(chunk)) != -1) {
                output.write(chunk, 0, read);
            }
            return output.toByteArray();
        } catch (IOException e) {
            if (debug) {
                Log.e(TAG, "Request failed-IOException " + e);
            }
            // IOExceptions are logged and rethrown; other exceptions propagate without this log.
            throw e;
        } finally {
            // Runs on success, failure and the null return alike; the connection is disconnected
            // before the streams are closed.
            releaseRequest();

            if (bodyStream != null) {
                bodyStream.close();
            }
            if (httpInput != null) {
                httpInput.close();
            }
            if (debug) {
                Log.d(TAG, "Time spent fetching the snapshot image: " +
                        (System.currentTimeMillis() - startTime));
            }
        }
    }

    private void releaseRequest() {
        if (httpRequest != null) {
            httpRequest.disconnect();
        }
    }

    public byte[] getSnapshot(String appName,
                              String url,
                              String login,
                              String user,
                              String password) throws Exception {
        // TextUtils.isEmpty is true for both null and "", so either value is rejected.
        if (TextUtils.isEmpty(appName) ||
                TextUtils.isEmpty(login) ||
                TextUtils.isEmpty(user) ||
                TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException(
                    "Invalid parameters. Parameters can't be null");
        }

        if (TextUtils.isEmpty(url) ||
                !url.contains("image.jpg")) {
            throw new IllegalArgumentException(
                    "Invalid camera url. Does not contain .jpg");
        }

        this.appName = appName;
        this.url = url;
        this.login = login;
        this.user = user;
        this.password = password;

        // Exceptions from the request, including those for non-200 statuses, reach the caller.
        return fetchSnapshot();
    }
}
