package lib.common.engine.core.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

/**
 * Picks an RGBA8888, OpenGL ES 2 config that a MediaCodec input surface also accepts
 * (EGL_RECORDABLE_ANDROID), so the video encoder can draw with the view's context.
 */
public class EglConfigChooser {
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final boolean withDepthBuffer;

    public EglConfigChooser(boolean withDepthBuffer) {
        this.withDepthBuffer = withDepthBuffer;
    }

    public EGLConfig chooseConfig(EGLDisplay display) {
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("no EGL config for RGBA8888 / ES2");
        }
        return configs[0];
    }
}
