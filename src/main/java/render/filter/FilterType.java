/*
 * Runs one fragment shader pass in a fixed order: it warps and samples the input, sharpens it,
 * then applies the colour adjustments, gamma, up to two look-up table blends, the vignettes and
 * crosshatch. Setters only store values, and onDraw sends every value as a uniform on each draw.
 * The look-up texture is built from a bitmap but is loaded, swapped out and deleted only in
 * onInit, onDraw and destroy, where the GL context is current. clone gives a copy its own texture.
 */
package render.filter;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import java.util.EnumSet;

import render.gl.GlTexture;

/**
 * The adjustable filter: one pass that applies the colour adjustments, the colour look-up table
 * and the added effects. Every value starts neutral, so a setter changes the picture only when it
 * moves its value; crosshatch and the preview vignette show only once added with addEffect, the
 * look-up table once a bitmap is set.
 */
public class FilterType extends IdentityFilter {

    /**
     * onDraw consults the set only for CROSSHATCH and PREVIEW_VIGNETTE; the adjustments and the
     * table apply from their own fields whatever the set holds.
     */
    public enum FilterKind {
        CROSSHATCH, BRIGHTENESS, EXPOSURE, SATURATION, CONTRAST, SHARPEN, PIXELLATE, VIGNETTE,
        STRETCHDISTORTION, LOOKUP, LOOKUP2, TUNE, VIBRANCE, PREVIEW_VIGNETTE
    }

    /**
     * The stages run in source order. Crosshatch comes last and replaces the colour with black or
     * white, and the table lookups see the clamped, gamma-adjusted colour.
     */
    private static final String FRAGMENT_SHADER = ""
            + "precision highp float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D lookupTexture;\n"
            + "uniform vec2 texelSize;\n"
            + "uniform float brightness, exposure, saturation, contrast, sharpness, pixelSize;\n"
            + "uniform float vignette, distortion, lookup, lookup2, tune, vibrance;\n"
            + "uniform float lookupOn, crosshatchOn, crosshatchWidth, crosshatchSpacing;\n"
            + "uniform float previewVignetteOn, vignetteStart, vignetteEnd;\n"
            + "uniform vec2 vignetteCenter;\n"
            + "uniform vec3 vignetteColor;\n"
            + "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n"
            // 512x512 table of 8x8 squares, blue picks the square
            + "vec3 applyLookup(vec3 c) {\n"
            + "    float blue = c.b * 63.0;\n"
            + "    vec2 q1 = vec2(floor(blue) - 8.0 * floor(floor(blue) / 8.0), floor(floor(blue) / 8.0));\n"
            + "    vec2 q2 = vec2(ceil(blue) - 8.0 * floor(ceil(blue) / 8.0), floor(ceil(blue) / 8.0));\n"
            + "    vec2 t1 = q1 * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * c.rg;\n"
            + "    vec2 t2 = q2 * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * c.rg;\n"
            + "    return mix(texture2D(lookupTexture, t1).rgb, texture2D(lookupTexture, t2).rgb, fract(blue));\n"
            + "}\n"
            + "void main() {\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    if (distortion > 0.0) {\n"
            + "        vec2 n = uv * 2.0 - 1.0;\n"
            + "        n *= mix(1.0, length(n), distortion);\n"
            + "        uv = n * 0.5 + 0.5;\n"
            + "    }\n"
            + "    if (pixelSize > 0.0) {\n"
            + "        vec2 cell = vec2(pixelSize, pixelSize * texelSize.y / texelSize.x);\n"
            + "        uv = cell * floor(uv / cell) + cell * 0.5;\n"
            + "    }\n"
            + "    vec4 color = texture2D(inputImageTexture, uv);\n"
            + "    vec3 c = color.rgb;\n"
            + "    if (sharpness != 0.0) {\n"
            + "        vec3 around = texture2D(inputImageTexture, uv - vec2(texelSize.x, 0.0)).rgb\n"
            + "                + texture2D(inputImageTexture, uv + vec2(texelSize.x, 0.0)).rgb\n"
            + "                + texture2D(inputImageTexture, uv - vec2(0.0, texelSize.y)).rgb\n"
            + "                + texture2D(inputImageTexture, uv + vec2(0.0, texelSize.y)).rgb;\n"
            + "        c = c * (1.0 + 4.0 * sharpness) - around * sharpness;\n"
            + "    }\n"
            + "    c = c + brightness;\n"
            + "    c = c * pow(2.0, exposure);\n"
            + "    c = (c - 0.5) * contrast + 0.5;\n"
            + "    c = mix(vec3(dot(c, W)), c, saturation);\n"
            + "    float average = (c.r + c.g + c.b) / 3.0;\n"
            + "    float mx = max(c.r, max(c.g, c.b));\n"
            + "    c = mix(c, vec3(mx), (mx - average) * (-vibrance * 3.0));\n"
            + "    c = pow(clamp(c, 0.0, 1.0), vec3(tune));\n"
            + "    if (lookupOn > 0.5) {\n"
            + "        c = mix(c, applyLookup(c), lookup);\n"
            + "        c = mix(c, applyLookup(c), lookup2);\n"
            + "    }\n"
            + "    float d = distance(textureCoordinate, vec2(0.5));\n"
            + "    c *= 1.0 - smoothstep(vignette, vignette + 0.5, d);\n"
            + "    if (previewVignetteOn > 0.5) {\n"
            + "        float pd = distance(textureCoordinate, vignetteCenter);\n"
            + "        c = mix(c, vignetteColor, smoothstep(vignetteStart, vignetteEnd, pd));\n"
            + "    }\n"
            // crosshatchWidth is the distance between hatch lines, crosshatchSpacing their stroke
            + "    if (crosshatchOn > 0.5) {\n"
            + "        float lum = dot(c, W);\n"
            + "        float period = max(crosshatchWidth, 0.0001);\n"
            + "        vec2 p = textureCoordinate;\n"
            + "        c = vec3(1.0);\n"
            + "        if (lum < 1.00 && mod(p.x + p.y, period) <= crosshatchSpacing) c = vec3(0.0);\n"
            + "        if (lum < 0.75 && mod(p.x - p.y, period) <= crosshatchSpacing) c = vec3(0.0);\n"
            + "        if (lum < 0.50 && mod(p.x + p.y - period / 2.0, period) <= crosshatchSpacing) c = vec3(0.0);\n"
            + "        if (lum < 0.30 && mod(p.x - p.y - period / 2.0, period) <= crosshatchSpacing) c = vec3(0.0);\n"
            + "    }\n"
            + "    gl_FragColor = vec4(clamp(c, 0.0, 1.0), color.a);\n"
            + "}\n";

    private EnumSet<FilterKind> effects = EnumSet.noneOf(FilterKind.class);
    /**
     * These defaults leave the picture unchanged. Brightness 0 adds nothing, and exposure 0
     * multiplies by 2 to the 0, which is 1. Contrast, saturation and tune of 1 are identities, and
     * zero sharpness, pixel size and distortion skip their branches.
     */
    private float brightness = 0f, exposure = 0f, saturation = 1f, contrast = 1f, sharpness = 0f;
    /**
     * Vignette 0.75 keeps the darkening out of the picture, since the corners lie about 0.707 from
     * the centre; lookup 1 applies the table fully once a bitmap is set.
     */
    private float pixelSize = 0f, vignette = 0.75f, distortion = 0f, lookup = 1f, lookup2 = 0f;
    private float tune = 1f, vibrance = 0f, crosshatchLineWidth = 0.03f, crosshatchSpacing = 0.003f;
    private PointF vignetteCenter = new PointF(0.5f, 0.5f);
    private float[] vignetteColor = {0f, 0f, 0f};
    private float vignetteStart = 0.3f, vignetteEnd = 0.75f;
    private GlTexture lookupTexture;
    private GlTexture replacedLookupTexture;

    public FilterType() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public void addEffect(FilterKind kind) {
        effects.add(kind);
    }

    /**
     * An effect with a centre, a colour (rgb 0..1) and a start/end distance (the vignette).
     */
    public void addEffect(FilterKind kind, PointF center, float[] rgb, float start, float end) {
        effects.add(kind);
        // Centre and colour are copied, so later changes to the caller's objects do not reach the
        // shader. Any kind passed here overwrites the one shared set of centre, colour and
        // distances.
        vignetteCenter = new PointF(center.x, center.y);
        vignetteColor = rgb.clone();
        vignetteStart = start;
        vignetteEnd = end;
    }

    /**
     * The colour look-up table (512x512, 8x8 squares of 64x64).
     */
    public void setLookupBitmap(Bitmap lut) {
        // A table already loaded is deleted at the next draw, on the GL thread.
        if (lookupTexture != null && lookupTexture.getTextureId() != 0) {
            replacedLookupTexture = lookupTexture;
        }
        // A null bitmap turns the table off, because lookupOn needs a texture, though LOOKUP stays
        // in the set.
        lookupTexture = lut != null ? new GlTexture(lut) : null;
        if (lut != null) {
            effects.add(FilterKind.LOOKUP);
        }
    }

    public void setCrosshatchLineWidth(float width) {
        // Measured in texture coordinates, so a width of 0.03 gives about 33 periods along a
        // horizontal line at any resolution.
        crosshatchLineWidth = width;
    }

    public void setCrosshatchSpacing(float spacing) {
        crosshatchSpacing = spacing;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    public void setSaturation(float saturation) {
        // 0 gives grey by the luminance weights W, 1 leaves the colour as it is, and values above
        // 1 push it away from grey.
        this.saturation = saturation;
    }

    public void setContrast(float contrast) {
        // Scales the distance from mid-grey 0.5; contrast 2 turns 0.6 into 0.7.
        this.contrast = contrast;
    }

    public void setSharpness(float sharpness) {
        // Adds sharpness times the difference between four times the pixel and its four neighbours
        // one texel away, so flat areas stay unchanged.
        this.sharpness = sharpness;
    }

    /**
     * Mosaic cell width as a fraction of the picture width.
     */
    public void setPixelSize(float pixelSize) {
        // The cell height is scaled by the output's aspect so that cells are square in pixels; at
        // 1000x500, a value of 0.02 gives cells of 0.02 by 0.04, which is 20 pixels each way.
        this.pixelSize = pixelSize;
    }

    /**
     * Distance from the centre where darkening starts (0.75 and more: none in the corners).
     */
    public void setVignette(float vignette) {
        // Darkening runs over the next 0.5 of distance through smoothstep; at 0.3, a corner at
        // 0.707 keeps about 9% of its colour.
        this.vignette = vignette;
    }

    public void setDistortion(float distortion) {
        // Each offset from the centre is multiplied by a mix of 1 and its own length; at 1, a
        // point at uv (0.75, 0.5) samples from (0.625, 0.5).
        this.distortion = distortion;
    }

    public void setLookup(float lookup) {
        // Blend weight between the adjusted colour and its table result; the table applies only
        // while its texture is loaded.
        this.lookup = lookup;
    }

    /**
     * A second pass of the same table.
     */
    public void setLookup2(float lookup2) {
        // Applied to the result of the first blend, so 1 and 1 run the table twice.
        this.lookup2 = lookup2;
    }

    /**
     * Gamma; 1 leaves the picture as it is.
     */
    public void setTune(float tune) {
        // Exponent on the clamped colour: 2 turns 0.5 into 0.25, and 0.5 turns it into about 0.71.
        this.tune = tune;
    }

    public void setVibrance(float vibrance) {
        // The mix factor is (max - average) times -3 times vibrance, so 0 does nothing, and grey
        // pixels, where max equals average, never change.
        this.vibrance = vibrance;
    }

    @Override
    public void onInit() {
        super.onInit();
        // A table set before the program exists is loaded here along with the rest of the setup.
        if (lookupTexture != null) {
            lookupTexture.load();
        }
    }

    @Override
    protected void onDraw() {
        // Clamped to 1, so a zero output size before the size is known gives a texel of 1 instead
        // of infinity.
        GLES20.glUniform2f(getUniformLocation("texelSize"),
                1f / Math.max(outputWidth, 1), 1f / Math.max(outputHeight, 1));
        uniform("brightness", brightness);
        uniform("exposure", exposure);
        uniform("saturation", saturation);
        uniform("contrast", contrast);
        uniform("sharpness", sharpness);
        uniform("pixelSize", pixelSize);
        uniform("vignette", vignette);
        uniform("distortion", distortion);
        uniform("lookup", lookup);
        uniform("lookup2", lookup2);
        uniform("tune", tune);
        uniform("vibrance", vibrance);
        if (replacedLookupTexture != null) {
            replacedLookupTexture.release();
            replacedLookupTexture = null;
        }
        // A table set after onInit is loaded at its first draw, on the unit it is used from.
        if (lookupTexture != null && lookupTexture.getTextureId() == 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            lookupTexture.load();
        }
        // The shader's lookup step runs only while the texture has a non-zero id, so a table that
        // is set but not yet loaded adds nothing.
        boolean lookupOn = lookupTexture != null && lookupTexture.getTextureId() != 0;
        uniform("lookupOn", lookupOn ? 1f : 0f);
        if (lookupOn) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lookupTexture.getTextureId());
            // The sampler value 2 must match the GL_TEXTURE2 chosen above; the two change
            // together, or the shader reads another unit.
            GLES20.glUniform1i(getUniformLocation("lookupTexture"), 2);
        }
        uniform("crosshatchOn", effects.contains(FilterKind.CROSSHATCH) ? 1f : 0f);
        uniform("crosshatchWidth", crosshatchLineWidth);
        uniform("crosshatchSpacing", crosshatchSpacing);
        uniform("previewVignetteOn", effects.contains(FilterKind.PREVIEW_VIGNETTE) ? 1f : 0f);
        uniform("vignetteStart", vignetteStart);
        uniform("vignetteEnd", vignetteEnd);
        GLES20.glUniform2f(getUniformLocation("vignetteCenter"), vignetteCenter.x, vignetteCenter.y);
        GLES20.glUniform3f(getUniformLocation("vignetteColor"), vignetteColor[0], vignetteColor[1], vignetteColor[2]);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (lookupTexture != null) {
            lookupTexture.release();
        }
    }

    @Override
    public FilterType clone() {
        FilterType copy = (FilterType) super.clone();
        // The set, point and array are copied, so changing one filter's effects or vignette does
        // not change the other's.
        copy.effects = EnumSet.copyOf(effects);
        copy.vignetteCenter = new PointF(vignetteCenter.x, vignetteCenter.y);
        copy.vignetteColor = vignetteColor.clone();
        // The copy (drawn in the save's own GL context) loads and deletes its own texture.
        copy.lookupTexture = lookupTexture != null ? new GlTexture(lookupTexture.getBitmap()) : null;
        copy.replacedLookupTexture = null;
        return copy;
    }

    private void uniform(String name, float value) {
        GLES20.glUniform1f(getUniformLocation(name), value);
    }
}
