/*
 * Assembles the filter chain for a chosen catalogue filter and remembers some of its stages.
 * Callers get the shared instance from getInstance and may call init once to store an application
 * context. They then call one of the createFilter overloads. The name-based overload either puts a
 * selfie effect stage in front of the adjustable FilterType or loads a look-up table from the raw
 * resources into it, and wraps the list in a ConditionalFilterGroup. Each build overwrites
 * baseFilter, and some selfie builds overwrite the Sobel, cartoon or Picaso field that the getters
 * return.
 */
package render.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the filter chain of a catalogue filter: the adjustable FilterType with the filter's
 * colour look-up table, or, for the selfie effects, an effect stage before it. It keeps the
 * filters of the last chain for the strength controls.
 */
public class GpuFilterProvider {
    /**
     * Only this category number is checked against SELFIE_EFFECTS; any other category takes the
     * look-up table path, even for the same names.
     */
    private static final int SELFIE_CATEGORY = 1;
    /**
     * Every name here has its own case in createSelfieEffect, except X-ray, which takes the
     * default branch.
     */
    private static final List<String> SELFIE_EFFECTS = Arrays.asList("Monster", "W-Cross", "B-Cross",
            "Mosaic", "Sobel-W", "Sobel-B", "Sketch", "CarToon", "Picaso", "4-Picaso", "Painting", "X-ray");

    /**
     * Samples luminance at eight neighbours 0.002 apart and applies horizontal and vertical 3x3
     * Sobel kernels. The gradient length, clamped to 0..1, is the edge strength. abs(invert -
     * edge) keeps it for invert 0 and flips it for invert 1, so an edge of 0.3 shows as 0.3 or
     * 0.7.
     */
    private static final String SOBEL_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float invert;\n"
            + "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n"
            + "float lum(vec2 o) { return dot(texture2D(inputImageTexture, textureCoordinate + o).rgb, W); }\n"
            + "void main() {\n"
            + "    float s = 0.002;\n"
            + "    float h = -lum(vec2(-s, -s)) - 2.0 * lum(vec2(-s, 0.0)) - lum(vec2(-s, s)) + lum(vec2(s, -s)) + 2.0 * lum(vec2(s, 0.0)) + lum(vec2(s, s));\n"
            + "    float v = -lum(vec2(-s, -s)) - 2.0 * lum(vec2(0.0, -s)) - lum(vec2(s, -s)) + lum(vec2(-s, s)) + 2.0 * lum(vec2(0.0, s)) + lum(vec2(s, s));\n"
            + "    float edge = clamp(length(vec2(h, v)), 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(vec3(abs(invert - edge)), 1.0);\n"
            + "}\n";
    /**
     * Rounds each channel to eighths, so 0.3 becomes floor(2.9)/8 = 0.25. It paints black wherever
     * the central-difference luminance gradient is longer than 0.1.
     */
    private static final String TOON_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n"
            + "float lum(vec2 o) { return dot(texture2D(inputImageTexture, textureCoordinate + o).rgb, W); }\n"
            + "void main() {\n"
            + "    float s = 0.002;\n"
            + "    float h = lum(vec2(s, 0.0)) - lum(vec2(-s, 0.0));\n"
            + "    float v = lum(vec2(0.0, s)) - lum(vec2(0.0, -s));\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec3 quant = floor(c.rgb * 8.0 + 0.5) / 8.0;\n"
            + "    gl_FragColor = vec4(length(vec2(h, v)) > 0.1 ? vec3(0.0) : quant, c.a);\n"
            + "}\n";
    /**
     * Same rounding with four steps: 0.3 becomes floor(1.7)/4 = 0.25 and 0.9 becomes floor(4.1)/4
     * = 1.0.
     */
    private static final String POSTERIZE_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(floor(c.rgb * 4.0 + 0.5) / 4.0, c.a);\n"
            + "}\n";
    /**
     * Outputs one minus the weighted grey of the pixel, so bright areas turn dark; alpha is kept.
     */
    private static final String XRAY_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main() {\n"
            + "    vec4 c = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(vec3(1.0 - dot(c.rgb, vec3(0.2125, 0.7154, 0.0721))), c.a);\n"
            + "}\n";

    private static GpuFilterProvider instance;

    private Context context;
    private IdentityFilter baseFilter;
    private IdentityFilter sobelFilter;
    private IdentityFilter cartoonFilter;
    private IdentityFilter picasoFilter;

    public static synchronized GpuFilterProvider getInstance() {
        if (instance == null) {
            instance = new GpuFilterProvider();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context, so the name-based createFilter can fall back to it when
        // given a null context.
        this.context = context.getApplicationContext();
    }

    /**
     * The adjustable filter with the given look-up table (none when lut is null).
     */
    public FilterGroup createFilter(Context context, FilterType filters, boolean squareMode, Bitmap lut) {
        if (lut != null) {
            filters.setLookupBitmap(lut);
        }
        baseFilter = filters;
        return new ConditionalFilterGroup(filters);
    }

    /**
     * The chain of a catalogue filter by its name: the selfie effects get their effect, any other
     * name the table res/raw/&lt;name, lower case, spaces as '_'&gt; when it exists.
     */
    public FilterGroup createFilter(Context context, int category, String name, FilterType filters, boolean isBackground) {
        // When both contexts are null, the table lookup is skipped and the chain holds only the
        // FilterType.
        Context ctx = context != null ? context : this.context;
        baseFilter = filters;
        List<IdentityFilter> chain = new ArrayList<>();
        // An effect stage is added before the FilterType. Effects that come back as null were
        // added inside the FilterType instead.
        if (category == SELFIE_CATEGORY && SELFIE_EFFECTS.contains(name)) {
            IdentityFilter effect = createSelfieEffect(name, filters);
            if (effect != null) {
                chain.add(effect);
            }
        } else if (ctx != null && name != null) {
            Resources res = ctx.getResources();
            // For example, "Warm Tone" looks up raw/warm_tone. getIdentifier returns 0 when no
            // such resource exists, and loadBitmap turns that into null.
            int resId = res.getIdentifier(name.replace(" ", "_").toLowerCase(), "raw", ctx.getPackageName());
            filters.setLookupBitmap(loadBitmap(res, resId));
        }
        chain.add(filters);
        return new ConditionalFilterGroup(chain);
    }

    public Bitmap loadBitmap(Resources res, int rawResId) {
        if (rawResId == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the file's own pixel size with no density scaling, so the table is not
        // resampled.
        options.inScaled = false;
        return BitmapFactory.decodeResource(res, rawResId, options);
    }

    public IdentityFilter getBaseFilter() {
        return baseFilter;
    }

    /**
     * These getters return what the last build stored; a build that creates no such stage leaves
     * the field unchanged.
     */
    public IdentityFilter getSobelFilter() {
        return sobelFilter;
    }

    public IdentityFilter getCartoonFilter() {
        return cartoonFilter;
    }

    public IdentityFilter getPicasoFilter() {
        return picasoFilter;
    }

    /**
     * The effect stage of a selfie filter, or null when the effect is one of the adjustable
     * filter's own (then added to it).
     */
    private IdentityFilter createSelfieEffect(String name, FilterType filters) {
        // Monster, the two crosses and Mosaic only add a FilterKind to the FilterType and return
        // null; every other case returns a new standalone stage.
        switch (name) {
            case "Monster":
                filters.addEffect(FilterType.FilterKind.STRETCHDISTORTION);
                return null;
            case "W-Cross":
            case "B-Cross":
                filters.addEffect(FilterType.FilterKind.CROSSHATCH);
                return null;
            case "Mosaic":
                filters.addEffect(FilterType.FilterKind.PIXELLATE);
                return null;
            case "Sobel-W":
                // Only Sobel-W is stored for getSobelFilter. Sobel-B and Sketch, like 4-Picaso and
                // Painting, build their stage without storing it.
                sobelFilter = sobel(0f);
                return sobelFilter;
            case "Sobel-B":
            case "Sketch":
                return sobel(1f);
            case "CarToon":
                cartoonFilter = new IdentityFilter(IdentityFilter.NO_FILTER_VERTEX_SHADER, TOON_FRAGMENT_SHADER);
                return cartoonFilter;
            case "Picaso":
                picasoFilter = new IdentityFilter(IdentityFilter.NO_FILTER_VERTEX_SHADER, POSTERIZE_FRAGMENT_SHADER);
                return picasoFilter;
            case "4-Picaso":
            case "Painting":
                return new IdentityFilter(IdentityFilter.NO_FILTER_VERTEX_SHADER, POSTERIZE_FRAGMENT_SHADER);
            // X-ray
            default:
                return new IdentityFilter(IdentityFilter.NO_FILTER_VERTEX_SHADER, XRAY_FRAGMENT_SHADER);
        }
    }

    /**
     * Edges white on black, or with invert 1 black on white.
     */
    private IdentityFilter sobel(final float invert) {
        // The anonymous subclass captures invert and uploads it on each draw while the program is
        // in use.
        return new IdentityFilter(IdentityFilter.NO_FILTER_VERTEX_SHADER, SOBEL_FRAGMENT_SHADER) {
            @Override
            protected void onDraw() {
                GLES20.glUniform1f(getUniformLocation("invert"), invert);
            }
        };
    }
}
