package render.filter;

/**
 * The horizontal blur pass of the beauty (skin smoothing) stages.
 */
public class GlowFilter extends HighlightFilter {

    public GlowFilter(float offsetX, float offsetY, float blurSize) {
        super(offsetX, offsetY, blurSize);
    }
}
