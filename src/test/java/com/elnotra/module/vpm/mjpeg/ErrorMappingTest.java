package com.elnotra.module.vpm.mjpeg;

import android.media.MediaPlayer;
import android.view.LayoutInflater;

import com.elnotra.module.vpm.VideoPlayerModule;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
