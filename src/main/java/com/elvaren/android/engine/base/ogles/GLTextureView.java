/*
 * Feeds TextureView surface callbacks to a private GLThread, which does all the EGL work through
 * the shared EglHelper and calls the renderer. The configuration setters must be called before
 * setRenderer, since setRenderer builds the EglHelper from them and starts the thread;
 * setRenderMode, requestRender and queueEvent need the thread, so they must come after it.
 * UI-thread callbacks only set fields under the thread's monitor and notify it. The GL thread
 * waits on that monitor and decides on each pass whether to run an event, draw, or sleep.
 * Detaching stops the thread, and attaching again starts a new one with the same render mode.
 */
package com.elvaren.android.engine.base.ogles;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.ArrayList;

import lib.common.engine.core.egl.EglConfigChooser;
import lib.common.engine.core.egl.EglContextFactory;

/**
 * A TextureView that runs a GLSurfaceView.Renderer on its own GL thread (EGL14). The thread
 * starts with setRenderer, runs queued events at once and draws when a surface exists and a frame
 * was requested (or always, in continuous mode). The EGL context lives as long as the thread. The view keeps its own SurfaceTextureListener;
 * a listener set through setSurfaceTextureListener is called after it.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    private GLSurfaceView.Renderer renderer;
    private EglConfigChooser configChooser;
    private EglContextFactory contextFactory;
    private int clientVersion = 2;
    private EglHelper eglHelper;
    private GLThread glThread;
    private SurfaceTextureListener externalListener;

    public GLTextureView(Context context) {
        super(context);
        // Calls super, because this class's own override only stores an external listener.
        super.setSurfaceTextureListener(this);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setSurfaceTextureListener(this);
    }

    public void setEGLConfigChooser(EglConfigChooser chooser) {
        this.configChooser = chooser;
    }

    public void setEGLContextFactory(EglContextFactory factory) {
        this.contextFactory = factory;
    }

    public void setEGLContextClientVersion(int version) {
        this.clientVersion = version;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        // One call per view; a second would start another thread on the same helper.
        if (glThread != null) {
            throw new IllegalStateException("setRenderer has already been called for this instance.");
        }
        this.renderer = renderer;
        eglHelper = new EglHelper(configChooser, contextFactory, clientVersion);
        glThread = new GLThread();
        glThread.start();
    }

    public void setRenderMode(int renderMode) {
        glThread.setRenderMode(renderMode);
    }

    public void requestRender() {
        glThread.requestRender();
    }

    public void queueEvent(Runnable r) {
        glThread.queueEvent(r);
    }

    public EglHelper getEglHelper() {
        return eglHelper;
    }

    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        // Does not replace the view's own listening; the listener stored here is only called after
        // the GL thread has been told.
        externalListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        glThread.surfaceCreated(surface, width, height);
        if (externalListener != null) {
            externalListener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        glThread.sizeChanged(width, height);
        if (externalListener != null) {
            externalListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        glThread.surfaceDestroyed();
        if (externalListener != null) {
            externalListener.onSurfaceTextureDestroyed(surface);
        }
        // Returning true lets TextureView release the SurfaceTexture; surfaceDestroyed has already
        // made the GL thread let go of it.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (externalListener != null) {
            externalListener.onSurfaceTextureUpdated(surface);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A thread that exited on detach cannot be restarted, so a fresh one is made. The helper
        // is kept, but finish() ran when the old thread ended, so the new thread's start() builds
        // a context again.
        if (renderer != null && !glThread.isAlive()) {
            // Render mode lives on the thread object, so it is copied across.
            int renderMode = glThread.renderMode;
            glThread = new GLThread();
            glThread.renderMode = renderMode;
            glThread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (glThread != null) {
            // Blocks the UI thread until the GL thread has finished its EGL teardown, unless
            // interrupted.
            glThread.requestExitAndWait();
        }
        super.onDetachedFromWindow();
    }

    private class GLThread extends Thread {
        private final ArrayList<Runnable> events = new ArrayList<>();
        /**
         * Starts in continuous mode; RENDERMODE_WHEN_DIRTY draws only on request, on a size change
         * or for a new surface.
         */
        private int renderMode = RENDERMODE_CONTINUOUSLY;
        private SurfaceTexture surface;
        private int width, height;
        /**
         * renderRequested starts true, so the first frame draws without a request.
         */
        private boolean hasEglSurface, sizeChanged, renderRequested = true;
        private boolean surfaceLost, exit, exited;

        GLThread() {
            setName("GLTextureView");
            // A daemon thread does not keep the VM from exiting.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                guardedRun();
            } catch (InterruptedException ignored) {
            } finally {
                // Runs on every exit path, so the context and display are released on the thread
                // that used them.
                eglHelper.finish();
                synchronized (this) {
                    // Set under the monitor and announced, so requestExitAndWait and
                    // surfaceDestroyed stop waiting.
                    exited = true;
                    notifyAll();
                }
            }
        }

        private void guardedRun() throws InterruptedException {
            while (true) {
                Runnable event = null;
                boolean create = false, changed = false;
                SurfaceTexture st;
                int w, h;
                synchronized (this) {
                    while (true) {
                        // Exit is checked before events, so events still queued at exit are
                        // dropped.
                        if (exit) return;
                        // Events take priority over drawing and run one per pass, in the order
                        // they were queued.
                        if (!events.isEmpty()) {
                            event = events.remove(0);
                            break;
                        }
                        // Done here, on the thread where the surface is current, before the
                        // waiting surfaceDestroyed is woken.
                        if (surfaceLost) {
                            // the context and what the renderer made in it stay for the next surface
                            eglHelper.destroySurface();
                            hasEglSurface = false;
                            surfaceLost = false;
                            notifyAll();
                        }
                        // Draws only with a surface and a non-zero size. E.g. in WHEN_DIRTY mode,
                        // with an existing EGL surface, no request and no size change, it waits.
                        if (surface != null && width > 0 && height > 0
                                && (renderRequested || renderMode == RENDERMODE_CONTINUOUSLY || !hasEglSurface || sizeChanged)) {
                            // create is true only for the first frame on a new surface; changed
                            // also covers a size change.
                            create = !hasEglSurface;
                            changed = create || sizeChanged;
                            hasEglSurface = true;
                            sizeChanged = false;
                            renderRequested = false;
                            break;
                        }
                        wait();
                    }
                    // Copied under the lock, so the unlocked work below sees one consistent
                    // surface and size.
                    st = surface;
                    w = width;
                    h = height;
                }
                if (event != null) {
                    // Runs outside the lock, so UI-thread calls are not blocked meanwhile. An
                    // event queued before the first surface runs with no EGL context current,
                    // since start() is only reached through create.
                    event.run();
                    continue;
                }
                if (create) {
                    // start() does nothing while the display and context exist, so a new surface
                    // reuses the old context.
                    eglHelper.start();
                    eglHelper.createSurface(st);
                    // Null is passed for both arguments, as for the GL arguments of the two
                    // renderer calls below.
                    renderer.onSurfaceCreated(null, null);
                }
                if (changed) {
                    renderer.onSurfaceChanged(null, w, h);
                }
                renderer.onDrawFrame(null);
                // The swap result is ignored; a failed swap does not stop the loop.
                eglHelper.swap();
            }
        }

        /**
         * This setter and the ones below change state under the monitor and call notifyAll, so the
         * waiting GL loop checks its conditions again.
         */
        synchronized void setRenderMode(int mode) {
            renderMode = mode;
            notifyAll();
        }

        synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        synchronized void queueEvent(Runnable r) {
            events.add(r);
            notifyAll();
        }

        /**
         * Does not set sizeChanged: a new surface already leads to create, which implies changed.
         */
        synchronized void surfaceCreated(SurfaceTexture st, int w, int h) {
            surface = st;
            width = w;
            height = h;
            notifyAll();
        }

        synchronized void sizeChanged(int w, int h) {
            width = w;
            height = h;
            sizeChanged = true;
            notifyAll();
        }

        /**
         * Returns once the GL thread has let go of the surface, so TextureView may release it.
         */
        synchronized void surfaceDestroyed() {
            surface = null;
            // If the thread never made an EGL surface, or has ended, there is nothing to wait for.
            if (hasEglSurface && isAlive()) {
                surfaceLost = true;
                notifyAll();
                // Also stops once the thread has exited, since it would then never clear the flag.
                while (surfaceLost && !exited) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and returns without waiting further.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }

        synchronized void requestExitAndWait() {
            exit = true;
            notifyAll();
            // Never waits on itself: called from the GL thread, e.g. by a queued event, it only
            // sets the flag.
            while (!exited && isAlive() && Thread.currentThread() != this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
