package host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the GL driver, which the host does not have: it answers the texture size limit
 * (4096) that the engine asks for before it starts the camera. Everything else is Robolectric's
 * GLES20 shadow: nothing is drawn.
 */
@Implements(GLES20.class)
public class ShadowHostGLES20 extends ShadowGLES20 {

    public static final int MAX_TEXTURE_SIZE = 4096;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = MAX_TEXTURE_SIZE;
        }
    }
}
