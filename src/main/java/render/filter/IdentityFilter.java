/*
 * Wraps one GLSL program that draws a full-screen quad sampling one or two textures; every filter
 * stage builds on it. The constructor only stores the sources and fills the quad buffers. init
 * then compiles the program in the current GL context. draw binds the inputs, calls the onDraw
 * hook for subclass uniforms and draws the quad. Before init, or after destroy, draw does nothing.
 */
package render.filter;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.gpu.GlUtil;
import render.gl.RenderTarget;

/**
 * The pass-through filter every filter extends: a program built from vertex and fragment GLSL that
 * draws a texture over a quad. Subclasses set their uniforms in onDraw. Shaders read attributes
 * "position" and "inputTextureCoordinate" and samplers "inputImageTexture" (unit 0) and
 * "inputImageTexture2" (unit 1, the second input of the two-texture draws).
 */
public class IdentityFilter implements Cloneable {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}\n";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}\n";

    /**
     * Corners in triangle-strip order (bottom-left, bottom-right, top-left, top-right) cover clip
     * space from -1 to 1, with texture coordinates 0..1 at the matching corners.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final String vertexShader;
    private final String fragmentShader;
    protected int program;
    protected int attribPosition;
    protected int attribTextureCoordinate;
    protected int uniformTexture;
    protected int uniformTexture2;
    protected int outputWidth, outputHeight;
    /**
     * When set, each draw first clears the colour buffer of whatever is bound.
     */
    protected boolean clearOnDraw = true;
    private boolean initialized;
    private final FloatBuffer cubeBuffer;
    private final FloatBuffer textureBuffer;

    public IdentityFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public IdentityFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
        // Direct buffers in native byte order, four bytes per float, because glVertexAttribPointer
        // reads them from native memory.
        cubeBuffer = ByteBuffer.allocateDirect(CUBE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        cubeBuffer.put(CUBE).position(0);
        textureBuffer = ByteBuffer.allocateDirect(TEXTURE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureBuffer.put(TEXTURE).position(0);
    }

    public void init() {
        onInit();
    }

    /**
     * Builds the program in the current context and looks up the common locations.
     */
    public void onInit() {
        // Needs a current GL context on this thread. A shader without inputImageTexture2 gets
        // location -1, and GL ignores uniform calls at -1.
        program = GlUtil.createProgram(vertexShader, fragmentShader);
        attribPosition = GLES20.glGetAttribLocation(program, "position");
        attribTextureCoordinate = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        uniformTexture = GLES20.glGetUniformLocation(program, "inputImageTexture");
        uniformTexture2 = GLES20.glGetUniformLocation(program, "inputImageTexture2");
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void destroy() {
        initialized = false;
        // Zero means no program, so a second destroy, or a destroy before init, makes no GL call.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    public void release() {
        destroy();
    }

    public void onSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    /**
     * A copy with the same shaders; it builds its own program on init.
     */
    @Override
    public IdentityFilter clone() {
        try {
            // The shallow copy shares the shader strings and quad buffers. Resetting program and
            // initialized stops destroy on the copy from deleting the original's program.
            IdentityFilter copy = (IdentityFilter) super.clone();
            copy.program = 0;
            copy.initialized = false;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // -1 means no second input, so unit 1 is not touched.
        draw(textureId, -1, cubeBuffer, textureBuffer);
    }

    public void draw(int textureId, int textureId2) {
        draw(textureId, textureId2, cubeBuffer, textureBuffer);
    }

    /**
     * Draws into the target (its whole size), or into the bound framebuffer when it is null.
     */
    public void draw(int textureId, RenderTarget target) {
        // With a null target, the framebuffer and viewport already bound are used unchanged.
        if (target != null) {
            target.bind();
            GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());
        }
        draw(textureId, -1, cubeBuffer, textureBuffer);
    }

    public void draw(int textureId, int textureId2, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!initialized) {
            return;
        }
        GLES20.glUseProgram(program);
        if (clearOnDraw) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        // Rewinds the buffers, because callers may pass in their own buffers whose position has
        // moved.
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(attribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(attribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(attribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(attribTextureCoordinate);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(uniformTexture, 0);
        if (textureId2 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId2);
            GLES20.glUniform1i(uniformTexture2, 1);
        }
        // Runs while this program is in use, so a subclass's glUniform calls reach it.
        onDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(attribPosition);
        GLES20.glDisableVertexAttribArray(attribTextureCoordinate);
        // Only unit 0 is unbound; a second input stays bound on unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Called with the program, attributes and inputs bound, before the quad is drawn.
     */
    protected void onDraw() {
    }
}
