package render.filter;

/**
 * The vertical blur pass of the beauty (skin smoothing) stages.
 */
public class ShadowFilter extends HighlightFilter {

    public ShadowFilter(float offsetX, float offsetY, float blurSize) {
        super(offsetX, offsetY, blurSize);
    }
}
