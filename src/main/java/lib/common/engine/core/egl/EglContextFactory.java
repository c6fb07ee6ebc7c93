/*
 * Wraps EGL14 context creation and destruction for a given display and config, and turns a failed
 * creation into an exception.
 */
package lib.common.engine.core.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * Creates and destroys the OpenGL ES context of a GL view.
 */
public class EglContextFactory {

    public EGLContext createContext(EGLDisplay display, EGLConfig config, int clientVersion, EGLContext shared) {
        int[] attribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE};
        // Passing another context as shared lets both contexts use the same textures and buffers;
        // EGL_NO_CONTEXT shares nothing.
        EGLContext context = EGL14.eglCreateContext(display, config, shared, attribs, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new IllegalStateException("eglCreateContext failed: " + EGL14.eglGetError());
        }
        return context;
    }

    public void destroyContext(EGLDisplay display, EGLContext context) {
        EGL14.eglDestroyContext(display, context);
    }
}
