/*
 * Draws video frames onto a given output Surface with OpenGL ES 2, all on a HandlerThread of its
 * own, because the EGL context is current only there. start() runs setUp on that thread and blocks
 * until it ends; setUp builds EGL, the shader program and an external texture wrapped in a
 * SurfaceTexture, and advances status step by step. Callers feed frames into the SurfaceTexture
 * from getSurfaceTexture; each new frame calls onFrameAvailable on the render thread, which draws
 * the quad stretched by scale and swaps buffers. Viewport changes must come as MSG_SIZE_CHANGED
 * through handler, and release() queues tearDown on the thread and joins it.
 */
package com.ss.android.ugc.live.livewallpaper.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Draws each frame that reaches its SurfaceTexture onto the output surface with OpenGL ES 2, on a
 * thread of its own. The frame fills a full-screen quad that is scaled by {@link #scale}.
 */
public class MediaRender implements Handler.Callback, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "MediaRender";
    /**
     * handleMessage turns this into a viewport of arg1 by arg2; it must be sent through handler so
     * that glViewport runs on the thread that holds the context.
     */
    public static final int MSG_SIZE_CHANGED = 10;
    /** The number of set-up steps done: display, config, context, window surface, program, texture. */
    private static final int STATUS_READY = 6;

    /**
     * Only x and y are multiplied by uScale, so a factor above 1 pushes the quad's edges past clip
     * space and the overflow is cut off; the texture matrix from SurfaceTexture maps the quad's u,
     * v onto the frame's own crop and orientation.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform vec2 uScale;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = vec4(aPosition.xy * uScale, 0.0, 1.0);\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * Frames arrive as an external image, so the shader needs the GL_OES_EGL_image_external
     * extension and a samplerExternalOES in place of sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /** A triangle strip over the whole screen: x, y, then u, v for each corner. */
    private static final float[] QUAD = {-1F, -1F, 0F, 0F, 1F, -1F, 1F, 0F, -1F, 1F, 0F, 1F, 1F, 1F, 1F, 1F};

    /**
     * Read anew at every frame, so a new Pair takes effect on the next frame drawn; first
     * stretches x and second stretches y.
     */
    public Pair<Float, Float> scale = new Pair<>(1.0F, 1.0F);
    /** How far set-up got: 0 before start, STATUS_READY once frames can be drawn. */
    public int status;
    /**
     * Set by start() on the render thread's looper and null before it.
     */
    public Handler handler;

    /**
     * The EGL window surface draws into this; tearDown destroys only the EGL surface, and this
     * class never releases the Surface itself.
     */
    private final Surface output;
    /**
     * Refilled from the SurfaceTexture before each draw.
     */
    private final float[] textureMatrix = new float[16];
    /**
     * Direct and in native order because glVertexAttribPointer reads memory outside the Java heap:
     * 16 floats of 4 bytes each make 64 bytes. The put leaves the position at the end, so each
     * draw sets it again.
     */
    private final FloatBuffer vertices = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    private HandlerThread thread;
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface eglSurface;
    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int matrixHandle;
    private int scaleHandle;
    private int texture;
    private SurfaceTexture surfaceTexture;

    public MediaRender(Surface output) {
        this.output = output;
    }

    /**
     * Starts the render thread and waits until set-up on it has finished or failed.
     */
    public void start() {
        this.thread = new HandlerThread(TAG);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper(), this);
        // The caller waits until setUp has run, so status and getSurfaceTexture are settled when
        // start() returns.
        final CountDownLatch ready = new CountDownLatch(1);
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // countDown sits in finally, so a setUp that throws cannot leave the caller
                // waiting forever.
                try {
                    setUp();
                } catch (RuntimeException e) {
                    Log.e(TAG, "set-up failed", e);
                } finally {
                    ready.countDown();
                }
            }
        });
        try {
            ready.await();
        } catch (InterruptedException e) {
            // If interrupted, start() may return before setUp ends; the interrupt flag is set
            // again for the caller.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The texture that takes the video frames, or null when set-up did not finish: it is made by
     * set-up's last step.
     */
    public SurfaceTexture getSurfaceTexture() {
        return this.surfaceTexture;
    }

    /**
     * Frees the GL and EGL objects on the render thread, then waits for the thread to end.
     */
    public void release() {
        // Nothing to do if start() never ran or release() already did.
        if (this.thread == null) {
            return;
        }
        // tearDown must run on the render thread, where the context is current.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                tearDown();
            }
        });
        // quitSafely still runs tearDown and any message already due before the looper stops, and
        // join waits for that, so no GL call outlives release().
        this.thread.quitSafely();
        try {
            this.thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        this.thread = null;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == MSG_SIZE_CHANGED) {
            GLES20.glViewport(0, 0, message.arg1, message.arg2);
            return true;
        }
        // Other message codes go on to Handler's own handling.
        return false;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // A frame queued behind release() finds the GL objects gone.
        if (this.display == null) {
            return;
        }
        // updateTexImage latches the newest frame into the texture and must run where the context
        // is current, which is true for this callback because the SurfaceTexture was made on the
        // render thread.
        this.surfaceTexture.updateTexImage();
        this.surfaceTexture.getTransformMatrix(this.textureMatrix);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(this.program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.texture);
        // The buffer interleaves x, y, u, v, so the stride of 16 bytes is 4 floats.
        // glVertexAttribPointer starts at the buffer's current position, so position 0 reads x, y
        // and position 2 reads u, v.
        this.vertices.position(0);
        GLES20.glVertexAttribPointer(this.positionHandle, 2, GLES20.GL_FLOAT, false, 16, this.vertices);
        GLES20.glEnableVertexAttribArray(this.positionHandle);
        this.vertices.position(2);
        GLES20.glVertexAttribPointer(this.texCoordHandle, 2, GLES20.GL_FLOAT, false, 16, this.vertices);
        GLES20.glEnableVertexAttribArray(this.texCoordHandle);
        GLES20.glUniformMatrix4fv(this.matrixHandle, 1, false, this.textureMatrix, 0);
        GLES20.glUniform2f(this.scaleHandle, this.scale.first, this.scale.second);
        // Four vertices in a strip make two triangles that cover the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        EGL14.eglSwapBuffers(this.display, this.eglSurface);
    }

    private void setUp() {
        // Each step either returns early, leaving status at the count of steps done, or moves it
        // on; a failed context creation, for example, leaves status at 2.
        this.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The version array takes the major number at index 0 and the minor at index 1.
        if (this.display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(this.display, version, 0, version, 1)) {
            return;
        }
        this.status = 1;

        // Asks for 8-bit red, green and blue with ES 2 rendering; only the first matching config
        // is kept.
        int[] configAttributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(this.display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
            return;
        }
        this.status = 2;

        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        this.context = EGL14.eglCreateContext(this.display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (this.context == null || this.context == EGL14.EGL_NO_CONTEXT) {
            return;
        }
        this.status = 3;

        // Binds an EGL surface to output. eglMakeCurrent then ties the context to this thread, so
        // every later GL call must run here.
        this.eglSurface = EGL14.eglCreateWindowSurface(this.display, configs[0], this.output, new int[]{EGL14.EGL_NONE}, 0);
        if (this.eglSurface == null || this.eglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(this.display, this.eglSurface, this.eglSurface, this.context)) {
            return;
        }
        this.status = 4;

        this.program = createProgram();
        if (this.program == 0) {
            return;
        }
        // The names must match the shader strings; the handles are cached for every draw.
        this.positionHandle = GLES20.glGetAttribLocation(this.program, "aPosition");
        this.texCoordHandle = GLES20.glGetAttribLocation(this.program, "aTexCoord");
        this.matrixHandle = GLES20.glGetUniformLocation(this.program, "uTexMatrix");
        this.scaleHandle = GLES20.glGetUniformLocation(this.program, "uScale");
        this.status = 5;

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        this.texture = textures[0];
        // External textures allow only linear or nearest filtering and clamp-to-edge wrapping,
        // hence these settings.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        this.surfaceTexture = new SurfaceTexture(this.texture);
        // Created on the render thread, so its frames are handed to this thread's looper.
        this.surfaceTexture.setOnFrameAvailableListener(this);
        this.status = STATUS_READY;
    }

    /**
     * Deletes GL objects first, while the context is still current, then unbinds and destroys the
     * EGL objects. Zeroing and nulling the fields makes a second call do nothing, and the null
     * display makes onFrameAvailable return early.
     */
    private void tearDown() {
        if (this.program != 0) {
            GLES20.glDeleteProgram(this.program);
            this.program = 0;
        }
        if (this.texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{this.texture}, 0);
            this.texture = 0;
        }
        if (this.display != null && this.display != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first lets the surface and context be freed at once, not when they stop
            // being current.
            EGL14.eglMakeCurrent(this.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (this.eglSurface != null) {
                EGL14.eglDestroySurface(this.display, this.eglSurface);
            }
            if (this.context != null) {
                EGL14.eglDestroyContext(this.display, this.context);
            }
            EGL14.eglTerminate(this.display);
        }
        this.eglSurface = null;
        this.context = null;
        this.display = null;
    }

    private static int createProgram() {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertexShader == 0 || fragmentShader == 0) {
            // glDeleteShader ignores 0, so only the shader that did compile is freed.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Shaders are only flagged for deletion here; the program keeps them alive while they stay
        // attached, and deleting the program frees them.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // 0 marks failure, which setUp treats as a stop.
        if (linked[0] == 0) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String code) {
        // Returns 0 after logging the info log when compiling fails; GL never names an object 0,
        // so callers can test for it.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
