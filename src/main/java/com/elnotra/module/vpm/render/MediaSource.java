/*
 * Shows video on an OpenGL ES 2 view. Decoded frames land in VideoRender's SurfaceTexture, and
 * each arrival sets a flag and asks for a redraw. On the GL thread, onDrawFrame then latches the
 * frame and draws it on a quad. The quad's size comes from the aspect ratio set by setAspectRatio
 * and from the zoom's scale and ratio. onSurfaceCreated attaches the texture and builds the shader
 * program, and it calls the player's resetRender so the player can resend its picture.
 */
package com.elnotra.module.vpm.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.elnotra.module.vpm.mjpeg.BasePlayerFragment.PlayerCallback;
import com.elnotra.module.vpm.utils.AbstractZoomMath;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.AspectRatioListener;
import com.elnotra.module.vpm.utils.VideoPlayerInterfaces.SurfaceEventsListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The RTSP player's view: the decoder (or MediaPlayer) renders into its SurfaceTexture, and its
 * VideoRender draws that texture with OpenGL ES 2, sized by the aspect ratio and the zoom.
 */
public class MediaSource extends GLSurfaceView {
    private final VideoRender videoRender;
    private final PlayerCallback sourceListener;
    private AspectRatioListener aspectRatioListener;
    private SurfaceEventsListener surfaceEventsListener;

    public MediaSource(Context context, AbstractZoomMath zoomMath, PlayerCallback sourceListener) {
        super(context);
        this.sourceListener = sourceListener;
        videoRender = new VideoRender(zoomMath);
        // GLSurfaceView needs the client version set before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(videoRender);
        // Nothing is drawn until requestRender, which is called when a frame arrives or the aspect
        // ratio changes.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public VideoRender getVideoRender() {
        return videoRender;
    }

    public void setAspectRatioListener(AspectRatioListener listener) {
        aspectRatioListener = listener;
    }

    public void setSurfaceEventsListener(SurfaceEventsListener listener) {
        surfaceEventsListener = listener;
    }

    /** Has the MediaPlayer render into this view. */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        // Frames the MediaPlayer renders go to the SurfaceTexture, whose listener triggers the
        // redraw.
        mediaPlayer.setSurface(new Surface(videoRender.getSurfaceTexture()));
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

    /** Draws the video texture on a quad of the video's aspect ratio. */
    public class VideoRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        /**
         * pos runs from -1 to 1, and tex maps it to 0 to 1 with y flipped. For example, pos (-1,
         * 1) gives tex (0, 0). size scales the quad on screen.
         */
        private static final String VERTEX_SHADER = "attribute vec2 pos; varying vec2 tex; uniform vec2 size;"
                + " void main() { tex = vec2(pos.x + 1.0, 1.0 - pos.y) / 2.0; gl_Position = vec4(pos * size, 0.0, 1.0); }";
        private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float; varying vec2 tex; uniform samplerExternalOES frame;"
                + " void main() { gl_FragColor = texture2D(frame, tex); }";
        private final AbstractZoomMath zoomMath;
        /** Created detached; the GL thread attaches it to its texture. */
        private final SurfaceTexture surfaceTexture = new SurfaceTexture(false);
        /**
         * 32 bytes hold 8 floats, which make four corners in triangle-strip order. After put, the
         * buffer's position is 8.
         */
        private final FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
        /**
         * These fields are written from other threads and read on the GL thread, so they are
         * volatile so each draw sees the latest values.
         */
        private volatile float horizontal = 1f, vertical = 1f;
        private volatile boolean frameAvailable;
        private int program;

        VideoRender(AbstractZoomMath zoomMath) {
            this.zoomMath = zoomMath;
            surfaceTexture.setOnFrameAvailableListener(this);
        }

        public SurfaceTexture getSurfaceTexture() {
            return surfaceTexture;
        }

        /** Forgets the picture's proportions until the next video size. */
        public void reset() {
            horizontal = vertical = 1f;
            frameAvailable = false;
        }

        /** Sets the width and height of the picture relative to the view's height. */
        public void setAspectRatio(float horizontal, float vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
            // The listener gets width over height, for example 16/9 for horizontal 16 and vertical
            // 9.
            if (aspectRatioListener != null) aspectRatioListener.onAspectRatioChanged(horizontal / vertical);
            requestRender();
        }

        @Override
        public void onFrameAvailable(SurfaceTexture texture) {
            frameAvailable = true;
            requestRender();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            int[] texture = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            // The texture is attached here because this runs on the GL thread, which also calls
            // updateTexImage.
            surfaceTexture.attachToGLContext(texture[0]);
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            // A new GL surface holds no picture yet
            if (sourceListener != null) sourceListener.resetRender();
        }

        private int shader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // The zoom gets the view's size in pixels on each surface change.
            zoomMath.setViewSizes(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // The flag is cleared before the latch, so a frame that arrives during the draw asks
            // for one more draw.
            if (frameAvailable) {
                frameAvailable = false;
                surfaceTexture.updateTexImage();
            }
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);
            // With horizontal 1, vertical 1, scale 1 and ratio 2, size becomes (0.5, 1), so the
            // quad spans half the width and the full height.
            float scale = zoomMath.getScale() / zoomMath.getRatio();
            GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "size"), horizontal * scale, vertical * zoomMath.getScale());
            int pos = GLES20.glGetAttribLocation(program, "pos");
            // The position is reset because glVertexAttribPointer reads from the buffer's current
            // position, which was left at 8 by put.
            quad.position(0);
            GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad);
            GLES20.glEnableVertexAttribArray(pos);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }
}
