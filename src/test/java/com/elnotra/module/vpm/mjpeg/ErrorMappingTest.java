package com.elnotra.module.vpm.mjpeg;

import android.media.MediaPlayer;
import android.view.LayoutInflater;

import com.elnotra.module.vpm.VideoPlayerModule;
import com.elnotra.module.vpm.utils.MjpegInputStream;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** How the players turn what goes wrong into the error codes their module reports. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMappingTest {
    private final List<ErrorCode> errors = new ArrayList<>();
    private final VideoPlayerModule module = new VideoPlayerModule(RuntimeEnvironment.getApplication());
    private final LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

    @Test
    public void rtspPlayerMapsRelayAndMediaPlayerErrors() {
        module.setErrorListener(errors::add);
        VideoPlayerFragment player = new VideoPlayerFragment();
        // Without a URL the view is made but nothing is played
        player.onCreateView(inflater, module, null);
        player.onStreamEvent("RTSP/1.0 401 Unauthorized");
        player.onStreamEvent("Connection refused");
        player.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        player.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The relay's errors count only once the session has expired
        player.onError("camera gone");
        player.sessionExpireTime = Long.MAX_VALUE;
        player.onError("camera gone");
        assertEquals(Arrays.asList(ErrorCode.INVALID_URL, ErrorCode.UNAUTHORIZED, ErrorCode.CONNECTION_FAIL,
                ErrorCode.UNSUPPORTED_FORMAT, ErrorCode.ERROR_PLAYING, ErrorCode.USER_SESSION_TIMEOUT), errors);
    }

    @Test
    public void noPictureWithinTheConnectTimeoutIsAConnectionFailure() {
        module.setErrorListener(errors::add);
        MjpegPlayerFragment player = MjpegPlayerFragment.newInstance("https://127.0.0.1/image.mjpeg?a=1", "t", "u", "p", "N");
        player.onCreateView(inflater, module, null);
        player.timeoutRunnable.run();
        assertEquals(Arrays.asList(ErrorCode.CONNECTION_FAIL), errors);
    }

    /** Waits until as many MJPEG playback threads as expected are alive, and gives their count. */
    private static long awaitPlaybackThreads(long expected) throws InterruptedException {
        long alive = -1;
        for (long end = System.currentTimeMillis() + 10000; alive != expected && System.currentTimeMillis() < end; Thread.sleep(20)) {
            alive = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> t instanceof MjpegPlayerFragment.StreamThread && t.isAlive()).count();
        }
        return alive;
    }

    @Test
    public void mjpegPlaybackKeepsOneThreadAndStopsRightAfterConnecting() throws Exception {
        MjpegPlayerFragment player = MjpegPlayerFragment.newInstance("https://127.0.0.1/image.mjpeg?a=1", "t", "u", "p", "N");
        player.onCreateView(inflater, module, null);
        // The stream a connection gave; with no surface yet, the playback thread waits for one
        Field stream = MjpegPlayerFragment.class.getDeclaredField("inputStream");
        stream.setAccessible(true);
        stream.set(player, new MjpegInputStream(new ByteArrayInputStream(new byte[0])));
        Method startPlayback = MjpegPlayerFragment.class.getDeclaredMethod("startPlayback");
        startPlayback.setAccessible(true);
        // A reconnect starts playback while the earlier thread still loops
        startPlayback.invoke(player);
        startPlayback.invoke(player);
        assertEquals(1, awaitPlaybackThreads(1));
        // Closed right after a connection, before the new thread has begun to run
        startPlayback.invoke(player);
        player.closeVideo();
        assertEquals(0, awaitPlaybackThreads(0));
    }
}
