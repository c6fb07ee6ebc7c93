/*
 * Tints the image by adding tone times (0.05, -0.1, 0.05) to each pixel and clamping the result to
 * 0..1, with alpha kept. onDraw sends the stored tone to the shader on every draw, so setTone
 * takes effect on the next frame.
 */
package render.filter;

import android.opengl.GLES20;

/**
 * Tint: -1 (green) .. 0 (none) .. 1 (magenta).
 */
public class ToneFilter extends IdentityFilter {
    private static final String TONE_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float tone;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 tinted = c.rgb + vec3(0.05, -0.1, 0.05) * tone;\n"
            + "    gl_FragColor = vec4(clamp(tinted, 0.0, 1.0), c.a);\n"
            + "}\n";

    private float tone = 0f;

    public ToneFilter() {
        super(NO_FILTER_VERTEX_SHADER, TONE_FRAGMENT_SHADER);
    }

    public void setTone(float tone) {
        this.tone = tone;
    }

    @Override
    protected void onDraw() {
        // The tone is sent unscaled. Tone 1 adds 0.05 to red and blue and takes 0.1 from green, -1
        // does the opposite, and 0 leaves pixels unchanged.
        GLES20.glUniform1f(getUniformLocation("tone"), tone);
    }
}
