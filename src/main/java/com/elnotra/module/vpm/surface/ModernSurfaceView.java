package com.elnotra.module.vpm.surface;

import android.content.Context;

import com.elnotra.module.vpm.utils.AbstractZoomMath;

/**
 * The MJPEG surface from API 11 on: it keeps its GL context while paused, so the last frame
 * stays when the player resumes.
 */
public class ModernSurfaceView extends LegacySurfaceView {

    public ModernSurfaceView(Context context, AbstractZoomMath zoomMath) {
        super(context, zoomMath);
        setPreserveEGLContextOnPause(true);
    }
}
