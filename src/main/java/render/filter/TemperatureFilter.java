/*
 * Shifts white balance by a kelvin value. onDraw turns the stored temperature into a warmth
 * uniform on every draw. The shader adds warmth times (0.1, 0, -0.1) to each pixel, so positive
 * warmth raises red and lowers blue, and then clamps the colour to 0..1 while leaving alpha alone.
 */
package render.filter;

import android.opengl.GLES20;

/**
 * White balance in kelvin: 5000 leaves the image as it is, lower is cooler, higher is warmer.
 */
public class TemperatureFilter extends IdentityFilter {
    private static final String TEMPERATURE_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float warmth;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 balanced = c.rgb + vec3(0.1, 0.0, -0.1) * warmth;\n"
            + "    gl_FragColor = vec4(clamp(balanced, 0.0, 1.0), c.a);\n"
            + "}\n";

    private float temperature = 5000f;

    public TemperatureFilter() {
        super(NO_FILTER_VERTEX_SHADER, TEMPERATURE_FRAGMENT_SHADER);
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    @Override
    protected void onDraw() {
        // 5000 K maps to 0 and every 3000 K is one unit: 8000 gives 1 (red +0.1, blue -0.1), 2000
        // gives -1 and 3500 gives -0.5. The warmth itself is not limited here; only the resulting
        // colours are clamped in the shader.
        GLES20.glUniform1f(getUniformLocation("warmth"), (temperature - 5000f) / 3000f);
    }
}
