package render.filter;

/**
 * The beauty (skin smoothing) stage: lays the blurred chain over the original by the beauty level.
 */
public class OverlayFilter extends FirstFilter {
    private boolean visible = true;
    private boolean active = true;

    public OverlayFilter() {
        mixAmount = 0f;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        enabled = this.visible && active;
    }

    public void setActive(boolean active) {
        this.active = active;
        enabled = visible && this.active;
    }

    /**
     * Beauty level 0..1.
     */
    public void setScale(float scale) {
        mixAmount = scale;
    }
}
