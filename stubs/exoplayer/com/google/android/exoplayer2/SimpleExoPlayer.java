/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (not the real library, which no registry here
 * serves): a plain player with only the members that com.elnotra.cvr calls. prepare loads the
 * HLS playlist and its segments on a thread (state BUFFERING, then READY with the duration summed
 * from #EXTINF; a failed load goes to onPlayerError); the position runs on the clock while READY
 * and playing, and the state becomes ENDED at the end. It decodes and renders nothing.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A player for one HLS source at a time. */
public class SimpleExoPlayer implements Player {

    private static final String TAG = "SimpleExoPlayer";
    private static final int STATE_IDLE = 1;

    // Listeners hear everything on the looper of the thread that created the player.
    private final Handler handler = new Handler(Looper.myLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    // C.TIME_UNSET until a playlist has loaded.
    private long durationMs = C.TIME_UNSET;
    // The position when the clock last started or stopped.
    private long positionMs;
    // Uptime at which the clock last started, or -1 while it stands.
    private long runningSince = -1;
    // Counts prepares, so that a load of a replaced source is dropped.
    private int generation;

    private final Runnable ender = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            runningSince = -1;
            setState(STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
    }

    /** Adds a listener of state changes and errors. */
    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** Replaces the current source with this one and loads it. */
    public void prepare(final MediaSource source) {
        final int loadGeneration = ++generation;
        runningSince = -1;
        durationMs = C.TIME_UNSET;
        positionMs = 0;
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long loadedMs = source.load();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadGeneration != generation) return;
                            durationMs = loadedMs;
                            setState(STATE_READY);
                        }
                    });
                } catch (final IOException e) {
                    Log.w(TAG, "load failed: " + e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (loadGeneration != generation) return;
                            setState(STATE_IDLE);
                            for (Player.EventListener listener : new ArrayList<>(listeners))
                                listener.onPlayerError(new ExoPlaybackException(e));
                        }
                    });
                }
            }
        }, TAG).start();
    }

    /** Moves to a position in ms from the start of the source. */
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        restartClock();
    }

    /** Plays when ready (true) or pauses (false). */
    public void setPlayWhenReady(boolean playWhenReady) {
        positionMs = getCurrentPosition();
        this.playWhenReady = playWhenReady;
        restartClock();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Position in ms from the start of the source. */
    public long getCurrentPosition() {
        if (runningSince < 0)
            return positionMs;
        return Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - runningSince);
    }

    /** Duration in ms of the loaded source, or C.TIME_UNSET before it has loaded. */
    public long getDuration() {
        return durationMs;
    }

    /** Stops, drops any load and forgets the listeners. */
    public void release() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        runningSince = -1;
        state = STATE_IDLE;
    }

    private void setState(int newState) {
        positionMs = getCurrentPosition();
        boolean changed = state != newState;
        state = newState;
        restartClock();
        if (changed)
            for (Player.EventListener listener : new ArrayList<>(listeners))
                listener.onPlayerStateChanged(playWhenReady, newState);
    }

    // Runs the clock while READY and playing, and schedules the end.
    private void restartClock() {
        handler.removeCallbacks(ender);
        runningSince = (state == STATE_READY && playWhenReady) ? SystemClock.uptimeMillis() : -1;
        if (runningSince >= 0)
            handler.postDelayed(ender, Math.max(0, durationMs - positionMs));
    }
}
