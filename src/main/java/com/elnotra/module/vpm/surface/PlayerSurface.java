package com.elnotra.module.vpm.surface;

import android.graphics.Bitmap;

import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AspectRatioListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.SurfaceEventsListener;

/**
 * The view the MJPEG player draws its frames on.
 */
public interface PlayerSurface {
    void setAspectRatioListener(AspectRatioListener listener);

    void setSurfaceEventsListener(SurfaceEventsListener listener);

    /** True while the frame handed in last still waits to be drawn. */
    boolean isRenderReady();

    /** Hands in the next frame; a new frame size is reported to the aspect ratio listener. */
    void setBmpRecalculate(Bitmap bmp);
}
