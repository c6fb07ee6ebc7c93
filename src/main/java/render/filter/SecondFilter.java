/*
 * Merges two inputs per pixel. The second texture's colour, weighted by its own alpha, is added
 * onto the first texture's colour and capped at 1, and the first texture's alpha is kept. Both
 * shaders go to the IdentityFilter constructor.
 */
package render.filter;

/**
 * Two-input merge: adds the second chain (unit 1, the sparkles) onto the main chain (unit 0).
 */
public class SecondFilter extends IdentityFilter {
    /**
     * Example: a base red of 0.8 plus an added red of 0.6 at alpha 0.5 gives min(0.8 + 0.3, 1) =
     * 1.0. Where the second input is fully transparent, the base passes through unchanged.
     */
    private static final String ADD_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D inputImageTexture2;\n"
            + "void main() {\n"
            + "    vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec4 add = texture2D(inputImageTexture2, textureCoordinate);\n"
            + "    gl_FragColor = vec4(min(base.rgb + add.rgb * add.a, vec3(1.0)), base.a);\n"
            + "}\n";

    public SecondFilter() {
        super(NO_FILTER_VERTEX_SHADER, ADD_FRAGMENT_SHADER);
    }
}
