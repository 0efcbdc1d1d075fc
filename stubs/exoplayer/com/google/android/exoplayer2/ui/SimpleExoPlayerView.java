/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayerView (not the real library, which no registry here
 * serves): a black FrameLayout holding the TextureView that video would be drawn on.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/** Shows a player's video on a TextureView. */
public class SimpleExoPlayerView extends FrameLayout {

    private final TextureView surfaceView;
    private Player player;

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surfaceView = new TextureView(context);
        // Nothing draws on it, so the black background shows through.
        surfaceView.setOpaque(false);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The stand-in has no playback controls, so this changes nothing. */
    public void setUseController(boolean useController) {
    }

    /** The player whose video this view shows. */
    public void setPlayer(Player player) {
        this.player = player;
    }

    /** The TextureView the video is drawn on. */
    public View getVideoSurfaceView() {
        return surfaceView;
    }
}
