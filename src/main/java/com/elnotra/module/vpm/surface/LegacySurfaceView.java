/*
 * Shows MJPEG frames on a GL surface that draws only when asked. setBmpRecalculate stores each
 * bitmap, reports a size change to the zoom math and the aspect ratio listener, and requests a
 * render. On the GL thread, onDrawFrame uploads that bitmap into the texture made in
 * onSurfaceCreated. It draws the bitmap at a size and place set by the view size from
 * onSurfaceChanged and the zoom's scale and pan. The drawing flag and pending tell callers whether
 * the last frame handed in still waits to be drawn.
 */
package com.elnotra.module.vpm.surface;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.view.SurfaceHolder;

import com.elnotra.module.vpm.utils.AbstractZoomMath;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AspectRatioListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.SurfaceEventsListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Draws the MJPEG frames with OpenGL ES 1, fitted to the view and scaled and moved by the zoom.
 */
public class LegacySurfaceView extends GLSurfaceView implements PlayerSurface, GLSurfaceView.Renderer {
    private final AbstractZoomMath zoomMath;
    private AspectRatioListener aspectRatioListener;
    private SurfaceEventsListener surfaceEventsListener;
    /** The frame waiting for the GL thread, and the one shown. */
    private volatile Bitmap pending, shown;
    /** True while the GL thread has a surface to draw on. */
    private volatile boolean drawing;
    /**
     * Frame size starts at 0, so the first frame always counts as a size change; the view size is
     * written by onSurfaceChanged on the GL thread.
     */
    private int frameWidth, frameHeight, viewWidth, viewHeight;

    public LegacySurfaceView(Context context, AbstractZoomMath zoomMath) {
        super(context);
        this.zoomMath = zoomMath;
        setRenderer(this);
        // Draws only after requestRender or when the surface needs redrawing, never in a loop.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void setAspectRatioListener(AspectRatioListener listener) {
        aspectRatioListener = listener;
    }

    @Override
    public void setSurfaceEventsListener(SurfaceEventsListener listener) {
        surfaceEventsListener = listener;
    }

    @Override
    public boolean isRenderReady() {
        // Without a GL surface nothing is drawn, and a newer frame replaces the waiting one
        return drawing && pending != null;
    }

    @Override
    public void setBmpRecalculate(Bitmap bmp) {
        // A new size re-decides HD and reports width over height, e.g. 1280x720 gives about 1.78.
        if (bmp.getWidth() != frameWidth || bmp.getHeight() != frameHeight) {
            frameWidth = bmp.getWidth();
            frameHeight = bmp.getHeight();
            zoomMath.setHDVideo(frameHeight >= AbstractZoomMath.HD_MIN_HEIGHT);
            if (aspectRatioListener != null) aspectRatioListener.onAspectRatioChanged((float) frameWidth / frameHeight);
        }
        // pending stays set until onDrawFrame uploads it; shown is kept and redrawn on every later
        // render.
        pending = bmp;
        shown = bmp;
        requestRender();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (surfaceEventsListener != null) surfaceEventsListener.onSurfaceReady(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (surfaceEventsListener != null) surfaceEventsListener.onSurfaceReady(false);
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before the surface is torn down, so isRenderReady turns false at once.
        drawing = false;
        super.surfaceDestroyed(holder);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The one texture stays bound and enabled; each draw uploads the frame into it.
        int[] texture = new int[1];
        gl.glGenTextures(1, texture, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        drawing = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
        zoomMath.setViewSizes(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        Bitmap bmp = shown;
        if (bmp == null) return;
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
        // Clearing pending marks the handed-in frame as drawn for isRenderReady.
        pending = null;
        // Fit the frame in the view, then apply the zoom's scale and pan
        float scale = zoomMath.getScale() * Math.min((float) viewWidth / bmp.getWidth(), (float) viewHeight / bmp.getHeight());
        float width = bmp.getWidth() * scale, height = bmp.getHeight() * scale;
        // E.g. view 1000x600, frame 1280x720, zoom scale 1: scale = min(0.78, 0.83) = 0.78, giving
        // 1000x562.5 at x = 0, y = 18.75 when unpanned; a pan of 1 moves half the view.
        float x = (viewWidth - width) / 2 + zoomMath.getTranslateX() * viewWidth / 2;
        // Y is subtracted because draw-texture coordinates start at the view's bottom-left; the
        // crop set next starts at the last row with a negative height so the bitmap is drawn
        // upright.
        float y = (viewHeight - height) / 2 - zoomMath.getTranslateY() * viewHeight / 2;
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                new int[]{0, bmp.getHeight(), bmp.getWidth(), -bmp.getHeight()}, 0);
        ((GL11Ext) gl).glDrawTexfOES(x, y, 0, width, height);
    }
}
