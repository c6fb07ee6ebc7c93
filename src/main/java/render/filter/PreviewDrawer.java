/*
 * Draws the camera frame onto the current surface. The constructor fixes the texture target, and
 * init builds the matching program in the current context and caches its locations. Each draw
 * binds the frame on unit 0, uploads both matrices and the aspect, and renders one quad. init must
 * run before draw, on the thread that owns the context.
 */
package render.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.gpu.GlUtil;

/**
 * Draws the camera texture (an external OES texture, or a 2D one) as a quad of the frame's aspect
 * ratio, placed by the MVP matrix, with the SurfaceTexture's transform on the coordinates.
 */
public class PreviewDrawer {
    /**
     * Each corner's x is scaled by the aspect before the MVP applies, so with aspect 0.75 the quad
     * spans -0.75..0.75 across and -1..1 up. Texture coordinates go through the texture matrix.
     */
    private static final String VERTEX_SHADER = ""
            + "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "uniform float uAspect;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = uMVPMatrix * vec4(aPosition.x * uAspect, aPosition.y, 0.0, 1.0);\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";
    /**
     * An external OES texture can only be read through this extension and a samplerExternalOES,
     * not a sampler2D.
     */
    private static final String FRAGMENT_SHADER_EXT = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    private static final String FRAGMENT_SHADER_2D = ""
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final int textureTarget;
    private final FloatBuffer quadBuffer;
    private final FloatBuffer textureBuffer;
    private int program;
    private int mvpLocation, texMatrixLocation, aspectLocation, positionLocation, textureCoordLocation;

    public PreviewDrawer(int textureTarget) {
        this.textureTarget = textureTarget;
        quadBuffer = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quadBuffer.put(QUAD).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TEXTURE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(TEXTURE).position(0);
    }

    public void init() {
        // Any target other than GL_TEXTURE_EXTERNAL_OES gets the sampler2D shader.
        program = GlUtil.createProgram(VERTEX_SHADER,
                textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES ? FRAGMENT_SHADER_EXT : FRAGMENT_SHADER_2D);
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        aspectLocation = GLES20.glGetUniformLocation(program, "uAspect");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
    }

    /**
     * aspect is the frame's width over its height.
     */
    public void draw(int textureId, float[] mvpMatrix, float[] texMatrix, float aspect) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        // Both matrices are read column-major from offset 0 and must hold at least 16 floats.
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        GLES20.glUniform1f(aspectLocation, aspect);
        // Nothing moves the buffers after construction, so they are still at position 0 and need
        // no rewind.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, quadBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        // Unbinds the frame from unit 0 on the same target it was bound with.
        GLES20.glBindTexture(textureTarget, 0);
    }
}
