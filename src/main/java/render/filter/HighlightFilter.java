/*
 * Blurs the image along one direction with a nine-tap kernel: four taps on each side of the
 * centre, spaced by the step the shader receives. Two of these passes with perpendicular offsets
 * make a two-dimensional blur.
 */
package render.filter;

import android.opengl.GLES20;

/**
 * One pass of a separable gaussian blur along a texture-space offset. In a ConditionalFilterGroup
 * it runs only while the FirstFilter stage is enabled.
 */
public class HighlightFilter extends IdentityFilter {
    /**
     * The weights sum to 1 (0.2270 plus twice 0.3865), so a flat area keeps its colour and overall
     * brightness is unchanged.
     */
    private static final String BLUR_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform highp vec2 blurStep;\n"
            + "void main() {\n"
            + "    vec4 sum = texture2D(inputImageTexture, textureCoordinate) * 0.2270270270;\n"
            + "    sum += (texture2D(inputImageTexture, textureCoordinate + blurStep) + texture2D(inputImageTexture, textureCoordinate - blurStep)) * 0.1945945946;\n"
            + "    sum += (texture2D(inputImageTexture, textureCoordinate + 2.0 * blurStep) + texture2D(inputImageTexture, textureCoordinate - 2.0 * blurStep)) * 0.1216216216;\n"
            + "    sum += (texture2D(inputImageTexture, textureCoordinate + 3.0 * blurStep) + texture2D(inputImageTexture, textureCoordinate - 3.0 * blurStep)) * 0.0540540541;\n"
            + "    sum += (texture2D(inputImageTexture, textureCoordinate + 4.0 * blurStep) + texture2D(inputImageTexture, textureCoordinate - 4.0 * blurStep)) * 0.0162162162;\n"
            + "    gl_FragColor = sum;\n"
            + "}\n";

    private final float offsetX, offsetY, blurSize;
    private boolean active = true;

    /**
     * offsetX/offsetY: one tap step in texture coordinates; blurSize scales it.
     */
    protected HighlightFilter(float offsetX, float offsetY, float blurSize) {
        super(NO_FILTER_VERTEX_SHADER, BLUR_FRAGMENT_SHADER);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.blurSize = blurSize;
    }

    /**
     * An inactive pass copies its input.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    protected void onDraw() {
        // An inactive pass gets a zero step, so all nine taps read the centre texel and the output
        // equals the input. For example, offsetX 1/720 with blurSize 2 puts the outer taps 8/720
        // either side.
        float scale = active ? blurSize : 0f;
        GLES20.glUniform2f(getUniformLocation("blurStep"), offsetX * scale, offsetY * scale);
    }
}
