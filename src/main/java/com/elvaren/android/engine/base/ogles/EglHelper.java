/*
 * Wraps EGL14 calls for one display and context, and keeps the current window surface as a field.
 * start must run before any surface call, because createWindowSurface uses the config it chooses.
 * createSurface replaces the field surface and makes it current, and finish tears down surface,
 * context and display in that order. Extra surfaces made by createWindowSurface belong to the
 * caller, who releases them with releaseSurface.
 */
package com.elvaren.android.engine.base.ogles;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import lib.common.engine.core.egl.EglConfigChooser;
import lib.common.engine.core.egl.EglContextFactory;

/**
 * The EGL display, config and context of one GL thread, with its window surface. The video
 * encoder uses the same context to draw into a surface of its own (createWindowSurface,
 * makeCurrent(surface), setPresentationTime, swapBuffers, then makeCurrent()).
 */
public class EglHelper {
    private final EglConfigChooser configChooser;
    private final EglContextFactory contextFactory;
    private final int clientVersion;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLConfig config;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public EglHelper(EglConfigChooser configChooser, EglContextFactory contextFactory, int clientVersion) {
        // Null arguments fall back to the library defaults, so GLTextureView's setters may be left
        // unset.
        this.configChooser = configChooser != null ? configChooser : new EglConfigChooser(false);
        this.contextFactory = contextFactory != null ? contextFactory : new EglContextFactory();
        this.clientVersion = clientVersion;
    }

    /**
     * Opens the display and creates the context, once.
     */
    public void start() {
        if (display == EGL14.EGL_NO_DISPLAY) {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // Receives the major and minor version at indices 0 and 1; they are not used
            // afterwards.
            int[] version = new int[2];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                // Reset so a later start() tries again instead of using a display that failed to
                // initialize.
                display = EGL14.EGL_NO_DISPLAY;
                throw new IllegalStateException("eglInitialize failed");
            }
        }
        // Guarded on its own, so calling start() while the context exists keeps that context and
        // the GL objects made in it.
        if (context == EGL14.EGL_NO_CONTEXT) {
            config = configChooser.chooseConfig(display);
            // EGL_NO_CONTEXT as the share context means objects are not shared with any other
            // context.
            context = contextFactory.createContext(display, config, clientVersion, EGL14.EGL_NO_CONTEXT);
        }
    }

    /**
     * Creates the window surface on a SurfaceTexture or Surface and makes it current.
     */
    public void createSurface(Object nativeWindow) {
        // Any previous surface is unbound and destroyed first, so the field never leaks a surface.
        destroySurface();
        surface = createWindowSurface(nativeWindow);
        makeCurrent();
    }

    public EGLSurface createWindowSurface(Object nativeWindow) {
        // The attribute list holds only its terminator, so the surface gets default attributes.
        EGLSurface s = EGL14.eglCreateWindowSurface(display, config, nativeWindow, new int[]{EGL14.EGL_NONE}, 0);
        if (s == null || s == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("eglCreateWindowSurface failed: " + EGL14.eglGetError());
        }
        return s;
    }

    public boolean makeCurrent() {
        return makeCurrent(surface);
    }

    public boolean makeCurrent(EGLSurface s) {
        // The same surface serves for both drawing and reading.
        return EGL14.eglMakeCurrent(display, s, s, context);
    }

    public boolean swap() {
        return swapBuffers(surface);
    }

    public boolean swapBuffers(EGLSurface s) {
        return EGL14.eglSwapBuffers(display, s);
    }

    public void setPresentationTime(EGLSurface s, long nanos) {
        // Stamps the next swap of that surface with the given time in nanoseconds.
        EGLExt.eglPresentationTimeANDROID(display, s, nanos);
    }

    public void releaseSurface(EGLSurface s) {
        if (s != null && s != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(display, s);
        }
    }

    public void destroySurface() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            // Unbinds first: EGL frees a surface only once it is no longer current, so this lets
            // eglDestroySurface free it at once.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            releaseSurface(surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
    }

    /**
     * Drops the surface, the context and the display; start() builds them again.
     */
    public void finish() {
        // The surface goes before the context that draws into it, and the display is terminated
        // last.
        destroySurface();
        if (context != EGL14.EGL_NO_CONTEXT) {
            contextFactory.destroyContext(display, context);
            context = EGL14.EGL_NO_CONTEXT;
        }
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglTerminate(display);
            display = EGL14.EGL_NO_DISPLAY;
        }
    }

    public EGLContext getContext() {
        return context;
    }
}
