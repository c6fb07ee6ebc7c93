/*
 * These static helpers call GLES20, so they need a current GL context on the calling thread. They
 * read the context's major version into gpuTier and copy the texture size limit into RenderConfig,
 * not DeviceInfo. They also set filtering and edge clamping on the bound texture and build a
 * program from two sources through loadShader. Failures are logged under "GlUtil" and reported as
 * 0 instead of thrown.
 */
package app.gpu;

import android.opengl.GLES20;
import android.util.Log;

import app.render.RenderConfig;

/**
 * GL thread helpers: version, texture limits, texture parameters and shader programs.
 */
public class GlUtil {
    private static final String TAG = "GlUtil";

    /**
     * Major OpenGL ES version of the current context (2 or 3), 0 until loadGlVersion ran.
     */
    public static int gpuTier = 0;

    public static void loadGlVersion() {
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        // The reset means a null version string, or one with no token starting with a digit,
        // leaves gpuTier at 0.
        gpuTier = 0;
        if (version != null) {
            // "OpenGL ES 3.2 ..." -> 3
            for (String part : version.split(" ")) {
                if (part.length() > 0 && Character.isDigit(part.charAt(0))) {
                    gpuTier = part.charAt(0) - '0';
                    break;
                }
            }
        }
    }

    /**
     * Both RenderConfig limits get the same GL_MAX_TEXTURE_SIZE value.
     */
    public static void configureTextureLimits() {
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        RenderConfig.maxTextureSize = size[0];
        RenderConfig.maxBitmapSize = size[0];
    }

    /**
     * The filter constants are ints passed through the float setter. Clamping both axes to the
     * edge keeps sampling at the borders from wrapping, and OpenGL ES 2.0 needs it for textures
     * whose sides are not powers of two.
     */
    public static void setTextureParams(int target, int minFilter, int magFilter) {
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Compiles and links a program; 0 when either shader fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // When only one shader compiled, it is deleted here so it does not stay allocated after
        // the early return.
        if (vertex == 0 || fragment == 0) {
            if (vertex != 0) GLES20.glDeleteShader(vertex);
            if (fragment != 0) GLES20.glDeleteShader(fragment);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Deleting attached shaders only flags them; GL frees them once the program that holds
        // them is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        if (status[0] == 0) {
            // The info log is read before the program is deleted, while it still exists.
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * After logging the compile log and deleting the shader, this returns 0 on failure, which
     * createProgram checks for.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
