/*
 * Drives its own EGL setup on a SurfaceView in place of GLSurfaceView. The UI thread's surface
 * callbacks only record the holder and size, then ask the renderer for a frame. On the GL thread
 * each frame starts with isSurfaceValid, which builds EGL state the first time, makes or drops the
 * window surface, calls the renderer's onSurfaceCreated and onSurfaceChanged, and runs tasks
 * queued from other threads. detach tears it all down, so the next drawable frame starts over.
 */
package app.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.EGL14;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The engine's GL window. Its EGL context and surface are made and used on the GL thread
 * (RenderThread) only, once the surface exists.
 */
public final class VireWindow extends SurfaceView implements SurfaceHolder.Callback {
    final EngineRenderer renderer;
    GL10 gl = null;
    boolean blank = false;
    /** Held from a true isSurfaceValid until the frame ends. */
    final ReentrantLock lock = new ReentrantLock();
    /**
     * Starts with no permits, so getSharedContext waits until one is released.
     */
    final Semaphore contextSemaphore = new Semaphore(0);
    /**
     * Tasks for the GL thread, added from other threads under the list's own monitor and run at
     * the start of the next drawable frame.
     */
    private final ArrayList<Runnable> queue = new ArrayList<>();
    private volatile SurfaceHolder holder = null;
    private volatile int width, height;
    /**
     * Tells the next drawable frame to call onSurfaceChanged with the recorded width and height.
     */
    private volatile boolean sizeChanged = false;
    private EGL10 egl = null;
    private EGLDisplay display;
    private EGLConfig config;
    private EGLContext context;
    private EGLSurface surface = null;

    public VireWindow(Context context, EngineRenderer renderer) {
        super(context);
        this.renderer = renderer;
        getHolder().addCallback(this);
    }

    /** The device's GL ES 2 support, as its configuration gives it, without touching EGL. */
    static boolean isSupported() {
        AppContext context = AppContext.getInstance();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is ES 2.0 and
        // 0x30000 (ES 3.0) also passes; with no AppContext yet the answer is false.
        return context != null && ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /** Off the GL thread: the GL thread's context, so that a context made here shares its objects. */
    static EGLContext getSharedContext() {
        VireWindow window = AppContext.engineWindow;
        synchronized (window.queue) {
            // The task runs only inside a true isSurfaceValid, so this call waits for a frame with
            // a valid surface; called on the GL thread itself it would wait forever.
            window.queue.add(new EglContextRelease());
        }
        window.renderer.requestRender();
        window.contextSemaphore.acquireUninterruptibly();
        return AppContext.eglContext;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        renderer.requestRender();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        width = w;
        height = h;
        sizeChanged = true;
        renderer.requestRender();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Waiting for lock lets a frame in progress finish before the holder goes; the frame
        // requested next sees null and destroys the EGL surface.
        lock.lock();
        holder = null;
        lock.unlock();
        renderer.requestRender();
    }

    /** On the GL thread: true, with lock held, when a frame can be drawn. */
    boolean isSurfaceValid() {
        lock.lock();
        // The false path unlocks before returning; only the true path leaves the lock for the
        // caller to release.
        if (holder == null || !holder.getSurface().isValid()) {
            if (surface != null) {
                egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(display, surface);
                surface = null;
            }
            lock.unlock();
            return false;
        }
        if (egl == null) {
            egl = (EGL10) EGLContext.getEGL();
            display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, null);
            EGLConfig[] configs = new EGLConfig[1];
            // Asks for a single config, the first match for 8-bit red, green and blue, 16-bit
            // depth and ES 2 rendering.
            egl.eglChooseConfig(display, new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE}, configs, 1, new int[1]);
            config = configs[0];
            // EGL_NO_CONTEXT: this context shares objects with no other; contexts made off the GL
            // thread share with it through getSharedContext.
            context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
            gl = (GL10) context.getGL();
        }
        if (surface == null) {
            surface = egl.eglCreateWindowSurface(display, config, holder, null);
            egl.eglMakeCurrent(display, surface, surface, context);
            renderer.onSurfaceCreated(gl, config);
            // Forced so that onSurfaceChanged follows in the same frame even when no
            // surfaceChanged arrives for the new surface.
            sizeChanged = true;
        }
        if (sizeChanged) {
            // Cleared before the call, so a surfaceChanged that arrives meanwhile sets it again
            // for the next frame.
            sizeChanged = false;
            renderer.onSurfaceChanged(gl, width, height);
        }
        synchronized (queue) {
            for (Runnable task : queue) task.run();
            queue.clear();
        }
        return true;
    }

    void swapBuffers() {
        egl.eglSwapBuffers(display, surface);
    }

    /** On the GL thread, when it leaves this window: its EGL surface and context go. */
    void detach() {
        // Does nothing before EGL is set up; clearing egl makes the next drawable frame rebuild
        // the display, context and surface.
        if (egl == null) return;
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        if (surface != null) egl.eglDestroySurface(display, surface);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
        egl = null;
        surface = null;
        gl = null;
    }
}
