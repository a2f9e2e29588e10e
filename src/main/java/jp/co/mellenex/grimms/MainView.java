/*
 * Hosts the OpenGL ES 2.0 surface that the native engine draws into, and passes touch input to it.
 * configure installs a context factory, a config chooser and a renderer, then turns on on-demand
 * rendering. setFrameRate sets the frame pace by having a single-thread scheduler call
 * requestRender at a fixed period, and onPause and onResume stop and restart that schedule.
 * Touches arrive on the UI thread and are either cut down to one tracked pointer or passed on for
 * every pointer, depending on the multi-touch flag. They reach Native through queueEvent on the GL
 * thread, where paintWindow also runs. The depth of the chosen config is kept in a static field,
 * so the renderer can report it when the surface is created.
 */
package jp.co.mellenex.grimms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.nio.IntBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class MainView extends GLSurfaceView
{
    private static final String TAG = "MainView";

    // Depth size of the chosen EGL config
    private static int depthSize;

    /**
     * Static, so the rate is shared by all MainView instances and outlives each one; onResume
     * restarts the schedule with it, and 60 applies until setFrameRate changes it.
     */
    private static int frameRate = 60;
    private MainRenderer renderer = null;
    /**
     * Makes onTouchEvent use handleMultiTouch instead of handleSingleTouch; only
     * setEnabledMultiTouch changes it, and that also resets tracking.
     */
    private boolean multiTouchEnabled = false;
    /**
     * touching and activePointerId are the single-touch state: the id of the one pointer whose
     * begin has been sent to Native and whose end has not.
     */
    private boolean touching = false;
    private int activePointerId = 0;

    /**
     * renderTask, renderFuture and scheduler form the frame clock: the task only requests a
     * render, the future is the current fixed-rate schedule, and the scheduler's one thread runs
     * the ticks.
     */
    Runnable renderTask = null;
    ScheduledFuture renderFuture = null;
    ScheduledExecutorService scheduler = null;

    /**
     * Provides a View from XML.
     *
     * @param context
     * @param attrs
     */
    public MainView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Default config
        configure(false, 0, 0);
    }

    /**
     * Main View constructor.
     *
     * @param context
     */
    public MainView(Context context)
    {
        super(context);

        // Default config
        configure(false, 0, 0);
    }

    /**
     * Main View constructor.
     *
     * @param context
     * @param translucent
     * @param depth
     * @param stencil
     */
    public MainView(Context context, boolean translucent, int depth, int stencil)
    {
        super(context);

        // Custom config
        configure(translucent, depth, stencil);
    }

    /**
     * Calls the setup methods in the order GLSurfaceView requires: the context factory and config
     * chooser must be set before setRenderer, and setRenderMode needs the renderer already set. No
     * periodic frames start here; they begin once setFrameRate or onResume schedules renderTask.
     */
    private void configure(boolean translucent, int depth, int stencil)
    {
        // Set view to be translucent when required
        if (translucent) {
            // A translucent holder format lets what lies behind the view show through transparent
            // pixels; it goes with the 8-bit alpha config chosen below.
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        // Create an OpenGL ES 2.0 context
        setEGLContextFactory(new ContextFactory());

        // Choose a configuration
        //  Translucent:    8 8 8 8 depth stencil
        //  Default:        5 6 5 0 depth stencil
        setEGLConfigChooser(translucent ?
                new ConfigChooser(8, 8, 8, 8, depth, stencil) :
                new ConfigChooser(5, 6, 5, 0, depth, stencil));

        // Get renderer
        renderer = new MainRenderer();
        setRenderer(renderer);
        // In this mode the GL thread draws only when requestRender is called, so the scheduler
        // below, not the display, sets the frame rate.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        DebugLogger.logInfo(TAG, "setRenderer()");

        renderTask = new Runnable() {
            @Override
            public void run() {
                requestRender();
            }
        };

        // One thread means ticks never overlap; requestRender only flags a pending frame, so
        // several ticks before a slow frame ends lead to a single draw.
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    // Largest 16:9 size that fits into the given size
    public static Point fitSizeToAspect(int width, int height) {
        Point size = new Point();
        float scaledWidth = height * 1.7777778F;
        float widthFloat = width;
        // If a 16:9 width at full height is too wide, width is kept and height reduced: 1920x1200
        // gives 2133.3 > 1920, so 1920x1080. Otherwise height is kept: 2400x1080 gives 1920 <=
        // 2400, so 1920x1080.
        if (scaledWidth > widthFloat) {
            size.y = (int) (widthFloat * 0.5625F);
            size.x = width;
        } else {
            size.x = (int) scaledWidth;
            size.y = height;
        }
        return size;
    }

    /**
     * Each eglGetError call returns and clears one error, so the loop logs every pending error
     * until EGL_SUCCESS. Draining before a call means older errors are not logged as that call's
     * errors.
     */
    private static void logEglErrors(String message, EGL10 egl) {
        for (;;) {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_SUCCESS) { break; }
            DebugLogger.logError(TAG, String.format("%s: EGL error: 0x%x", message, error));
        }
    }

    public void requestCapture() {
        // Only marks the renderer; the read-back happens in the next onDrawFrame, which is
        // normally the next scheduler tick.
        if (renderer != null) {
            renderer.requestCapture();
        }
    }

    public void setFrameRate(int fps)
    {
        if (renderer == null) { return; }

        frameRate = fps;
        // fps must be 1 to 1000: 1000 / 0 throws ArithmeticException, and above 1000 the period
        // truncates to 0, which scheduleAtFixedRate rejects. Integer division rounds down, so 60
        // fps gives 16 ms, about 62.5 ticks a second.
        long millisecondPeriod = 1000 / frameRate;

        // Cancelling the previous schedule first keeps a single tick stream; otherwise every call,
        // including each onResume, would add another one.
        if (renderFuture != null) {
            renderFuture.cancel(true);
        }
        renderFuture = scheduler.scheduleAtFixedRate(
                renderTask, 0, millisecondPeriod, TimeUnit.MILLISECONDS);

        // The renderer gets the exact interval as a double, so paintWindow sees 16666 microseconds
        // at 60 fps, even though ticks come every 16 ms.
        renderer.setFrameInterval(1.0 / frameRate);
    }

    /**
     * Tracks one pointer and drops the rest. Example: finger 0 goes down and begins; finger 1 goes
     * down and is ignored while touching; finger 0 lifts, which ends it and clears touching. Later
     * moves and finger 1's up are then ignored, but a further ACTION_POINTER_DOWN would begin a
     * new touch. Coordinates are truncated to whole pixels.
     */
    public boolean handleSingleTouch(MotionEvent event)
    {
        Runnable runnable = null;
        int action = event.getActionMasked();
        switch (action) {
            // ACTION_DOWN starts a new gesture, so it takes over tracking even if touching was
            // left set.
            case MotionEvent.ACTION_DOWN: {
                int index = event.getActionIndex();
                int pointerId = event.getPointerId(index);
                int x = (int) event.getX(index);
                int y = (int) event.getY(index);
                touching = true;
                activePointerId = pointerId;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Native.beginTouches(pointerId, x, y);
                    }
                };
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!touching) { return true; }

                int pointerId = activePointerId;
                // Move events report all pointers; only the tracked id is looked up, and nothing
                // is sent when it is absent (index < 0).
                int index = event.findPointerIndex(pointerId);
                if (index < 0) { return true; }

                int x = (int) event.getX(index);
                int y = (int) event.getY(index);
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Native.moveTouches(pointerId, x, y);
                    }
                });
                return true;
            }
            // OUTSIDE counts as a release; the up of any pointer other than the tracked one is
            // ignored below.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP: {
                if (!touching) { return true; }

                int index = event.getActionIndex();
                int pointerId = event.getPointerId(index);
                if (activePointerId != pointerId) { return true; }

                int x = (int) event.getX(index);
                int y = (int) event.getY(index);
                touching = false;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Native.endTouches(pointerId, x, y);
                    }
                };
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancel clears tracking and tells native to drop all touches, even when none was
                // begun.
                touching = false;
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Native.cancelTouches();
                    }
                });
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (touching) { return true; }

                int index = event.getActionIndex();
                int pointerId = event.getPointerId(index);
                int x = (int) event.getX(index);
                int y = (int) event.getY(index);
                touching = true;
                activePointerId = pointerId;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Native.beginTouches(pointerId, x, y);
                    }
                };
                break;
            }
            // Other actions, such as hover, queue nothing; returning here keeps the unset runnable
            // away from queueEvent.
            default:
                // Fail Safe
                return true;
        }

        // Only cases that set runnable reach this point, so it is never null here.
        queueEvent(runnable);
        return true;
    }

    /**
     * Passes on every pointer with no tracking state: each down or pointer-down begins that id,
     * each up ends it, and cancel drops all of them.
     */
    public boolean handleMultiTouch(MotionEvent event)
    {
        Runnable runnable = null;
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                int index = event.getActionIndex();
                int pointerId = event.getPointerId(index);
                int x = (int) event.getX(index);
                int y = (int) event.getY(index);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Native.beginTouches(pointerId, x, y);
                    }
                };
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                int pointerId = event.getPointerId(index);
                int x = (int) event.getX(index);
                int y = (int) event.getY(index);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Native.endTouches(pointerId, x, y);
                    }
                };
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Native.cancelTouches();
                    }
                });
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                // A move event lists all current pointers, not only the one that moved. Two
                // fingers down with one moving therefore give two moveTouches calls per event.
                // Only the latest positions are sent, not the batched historical ones.
                int num = event.getPointerCount();
                for (int i = 0; i < num; ++i) {
                    int pointerId = event.getPointerId(i);
                    int x = (int) event.getX(i);
                    int y = (int) event.getY(i);
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Native.moveTouches(pointerId, x, y);
                        }
                    });
                }
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = event.getActionIndex();
                int pointerId = event.getPointerId(index);
                int x = (int) event.getX(index);
                int y = (int) event.getY(index);
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        Native.beginTouches(pointerId, x, y);
                    }
                };
                break;
            }
            default:
                // Fail Safe
                return true;
        }

        queueEvent(runnable);
        return true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onPause()
    {
        // Disconnect main view
        DebugLogger.logInfo(TAG, "onPause()");
        if (renderer == null) {
            return;
        }

        // The reset and the schedule cancel run together on the GL thread, after any touch events
        // already queued, and are queued before super.onPause pauses that thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Native.resetWindow();
                renderFuture.cancel(true);
            }
        });
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Reconnect main view
        DebugLogger.logInfo(TAG, "onResume()");
        if (renderer == null) {
            return;
        }

        // Restarts ticks at the stored rate after onPause's queued task cancelled them;
        // setFrameRate first cancels any future still left.
        setFrameRate(frameRate);
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (renderer == null) {
            return true;
        }
        // Every event returns true, so the view keeps getting the rest of each gesture.
        return multiTouchEnabled ? handleMultiTouch(event) : handleSingleTouch(event);
    }

    public void setCaptureListener(BitmapListener listener)
    {
        if (renderer == null) { return; }
        renderer.setCaptureListener(listener);
    }

    /**
     * A mode switch clears touching at once and cancels native touches on the GL thread, so no
     * half-tracked pointer carries into the other mode and a touch begun after the switch stays.
     */
    public void setEnabledMultiTouch(boolean enabled)
    {
        // Setting the current mode again changes nothing, so touches in progress are kept.
        if (multiTouchEnabled != enabled) {
            multiTouchEnabled = enabled;
            touching = false;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    Native.cancelTouches();
                }
            });
        }
    }

    /**
     * Creates a client-version-2 context that shares with no other context, returns what
     * eglCreateContext gives, and logs EGL errors pending before and after the call.
     */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory
    {
        private static int eglContextClientVersion = EGL14.EGL_CONTEXT_CLIENT_VERSION;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig)
        {
            // Create a OpenGL ES 2.0 context
            DebugLogger.logWarning(TAG, "creating OptnGL ES 2.0 context");
            logEglErrors("Before eglCreateContext", egl);
            // The attribute list is key/value pairs ended by EGL_NONE; the key constant comes from
            // EGL14 because the EGL10 interface has none for the client version.
            int[] attribs = { eglContextClientVersion, 2, EGL10.EGL_NONE };
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribs);
            logEglErrors("After eglCreateContext", egl);
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
        {
            DebugLogger.logWarning(TAG, "destroying OptnGL context");
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Works in two stages: chooseConfig asks EGL for the configs of the first fixed spec that
     * matches any, then selectConfig applies the minimum sizes given to the constructor. The fixed
     * specs never ask for alpha or stencil, so those minimums take effect only in selectConfig.
     */
    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser
    {
        private static int renderableType = EGL14.EGL_OPENGL_ES2_BIT;
        /**
         * Tried in order: 8-bit colour with 24-bit, then 16-bit depth, then 5-6-5 colour with 24,
         * then 16. Each row is key/value pairs ended by EGL_NONE.
         */
        private static int[][] configSpecs = {
                {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, renderableType, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_NONE},
                {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, renderableType, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE},
                {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_RENDERABLE_TYPE, renderableType, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_NONE},
                {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_RENDERABLE_TYPE, renderableType, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE}
        };
        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;
        protected int depthSize;
        protected int stencilSize;
        /**
         * One-element out-parameter reused by every attribute query.
         */
        private int[] attribValue = new int[1];

        public ConfigChooser(int r, int g, int b, int a, int d, int s)
        {
            redSize = r;
            greenSize = g;
            blueSize = b;
            alphaSize = a;
            depthSize = d;
            stencilSize = s;
            DebugLogger.logInfo(TAG, String.format("ConfigChooser(%d %d %d %d %d %d)", r, g, b, a, d, s));
        }

        /**
         * A failed query gives def; with def 0, that attribute then passes only a minimum of 0.
         */
        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attr, int def)
        {
            if (egl.eglGetConfigAttrib(display, config, attr, attribValue)) {
                return attribValue[0];
            }
            return def;
        }

        /**
         * Returns the first config, in EGL's order, whose depth, stencil and colour sizes all
         * reach the minimums, or null if none does. Depth and stencil are checked first, so colour
         * is queried only for configs that pass them. A translucent chooser needs alpha 8, so
         * configs that report alpha 0 are skipped.
         */
        public EGLConfig selectConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
        {
            for (EGLConfig config : configs) {
                int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                if ((d >= depthSize) && (s >= stencilSize)) {
                    int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                    if ((r >= redSize) && (g >= greenSize) && (b >= blueSize) && (a >= alphaSize)) {
                        // Qualified because this class's own depthSize, the minimum, shadows it.
                        // The value stored is the config's real depth, such as 24 when the first
                        // spec matched, and the renderer later passes it to Native.surfaceCreated.
                        MainView.depthSize = d;
                        return config;
                    }
                }
            }
            return null;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
        {
            int[] num_config = new int[1];
            EGLConfig[] configs;
            int numConfig = 0;
            int[] configSpec = null;
            for (int[] spec : configSpecs) {
                // With a null array, eglChooseConfig only stores the count of matching configs in
                // num_config.
                egl.eglChooseConfig(display, spec, null, 0, num_config);

                numConfig = num_config[0];
                configSpec = spec;
                if (numConfig > 0) {
                    break;
                }
            }

            // Reached when none of the four specs matched any config.
            if (numConfig <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            configs = new EGLConfig[numConfig];
            // A second call with the same spec fills an array of the counted size.
            egl.eglChooseConfig(display, configSpec, configs, numConfig, num_config);
            return selectConfig(egl, display, configs);
        }
    }

    /**
     * Runs on the GL thread. It paints through Native each frame, reports surface creation and
     * size to Native, and reads back a frame when a capture is requested. width and height hold
     * the last surface size, which also sets the capture size.
     */
    private static class MainRenderer implements GLSurfaceView.Renderer
    {
        private int width = 0;
        private int height = 0;
        /**
         * Cleared in onSurfaceCreated, so the next onSurfaceChanged reports the new surface to
         * Native.surfaceCreated once before surfaceChanged.
         */
        private boolean surfaceReady = false;
        private boolean captureRequested = false;
        private BitmapListener captureListener = null;

        /**
         * Microseconds per frame given to paintWindow; 1/60 s truncates to 16666 until
         * setFrameInterval changes it.
         */
        private long frameIntervalMicros = toMicros(1.0 / 60.0);

        // Reads the frame buffer into a bitmap, flipping it vertically
        private Bitmap captureBitmap(GL10 gl) {
            int pixelSize = width * height;
            int[] pixels = new int[pixelSize];
            int[] result = new int[pixelSize];
            IntBuffer buffer = IntBuffer.wrap(pixels);
            IntBuffer resultBuffer = IntBuffer.wrap(result);
            buffer.position(0);
            resultBuffer.position(0);

            // Both scales are 1 (width/width, height/height), so the index below reads row h,
            // column w of the read-back.
            float scaleX = width / (float) width;
            float scaleY = height / (float) height;
            // glReadPixels fills rows from the bottom of the framebuffer upward, four bytes per
            // pixel in R, G, B, A order, one int each.
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            for (int h = 0; h < height; ++h) {
                for (int w = 0; w < width; ++w) {
                    int color = buffer.get((int) (0.5f + h / scaleY) * width + (int) (0.5f + w / scaleX));
                    // Row h from the bottom goes to row height - h - 1 of the top-down bitmap;
                    // with height 3, row 0 lands in row 2.
                    int conversedPos = (height - h - 1) * width + w; // invert
                    resultBuffer.put(conversedPos, color);
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(resultBuffer);
            return bitmap;
        }



        /**
         * Truncates toward zero: 1/30 s gives 33333.
         */
        private long toMicros(double seconds) {
            final double MICROS_IN_SECOND = 1000.0 * 1000.0;
            return (long) (seconds * MICROS_IN_SECOND);
        }

        public void requestCapture()
        {
            // Only sets the flag; the next onDrawFrame reads the frame back and clears it.
            captureRequested = true;
        }

        /**
         * Stores the new surface size and passes it to the native side.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h)
        {
            DebugLogger.logDebug(TAG, String.format("onSurfaceChanged: w:%d  h:%d", w, h));
            width = w;
            height = h;
            // The first size after each onSurfaceCreated also reports creation, with the depth the
            // config chooser stored; every call then reports the size.
            if (!surfaceReady) {
                Native.surfaceCreated(width, height, depthSize);
                surfaceReady = true;
            }
            Native.surfaceChanged(width, height);
        }

        public void setFrameInterval(double intervalSeconds) {
            // Called from setFrameRate on the caller's thread, while onDrawFrame reads the value
            // on the GL thread.
            frameIntervalMicros = toMicros(intervalSeconds);
        }

        public void setCaptureListener(BitmapListener listener) {
            captureListener = listener;
        }

        /**
         * Renders each frame (called by the system).
         */
        @Override
        public void onDrawFrame(GL10 gl)
        {
            // Render frame
            Native.paintWindow(frameIntervalMicros);

            // Capture screen
            if (captureRequested) {
                // Read back right after paintWindow in the same frame, so the bitmap shows what
                // was just drawn. The listener runs on the GL thread, and the flag is cleared even
                // when no listener is set, which drops that capture.
                Bitmap bitmap = captureBitmap(gl);
                if (null != captureListener) {
                    captureListener.onBitmapReady(bitmap);
                }
                captureRequested = false;
            }
        }

        /**
         * Called when the surface is created (called by the system).
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            // A new surface makes the next onSurfaceChanged call Native.surfaceCreated again.
            surfaceReady = false;
            DebugLogger.logDebug(TAG, "onSurfaceCreated");
        }
    }
}
