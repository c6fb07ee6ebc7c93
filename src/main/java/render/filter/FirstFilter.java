package render.filter;

import android.opengl.GLES20;

/**
 * Two-input stage: mixes the group's original input (unit 0) with the chain so far (unit 1) by
 * mixAmount. While it is disabled a ConditionalFilterGroup skips it together with the blur passes
 * (ShadowFilter, HighlightFilter). Subclasses take the same stage role, so getName is the stage's.
 */
public class FirstFilter extends IdentityFilter {
    private static final String MIX_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "uniform float mixAmount;\n"
            + "void main() {\n"
            + "    vec4 original = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 chain = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    gl_FragColor = mix(original, chain, mixAmount);\n"
            + "}\n";

    protected float mixAmount = 1f;
    protected boolean enabled = true;

    public FirstFilter() {
        super(NO_FILTER_VERTEX_SHADER, MIX_FRAGMENT_SHADER);
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return FirstFilter.class.getSimpleName();
    }

    @Override
    protected void onDraw() {
        GLES20.glUniform1f(getUniformLocation("mixAmount"), mixAmount);
    }
}
