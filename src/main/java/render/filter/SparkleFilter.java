/*
 * Draws a textured quad at each point of a list of normalized points, blending additively onto the
 * current target. Points come from setSparklePoints, textures are loaded in onInit, and onDraw
 * binds the first texture to unit 2, then issues one four-vertex strip per point while active.
 */
package render.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import render.gl.GlTexture;

import java.util.ArrayList;

public class SparkleFilter extends IdentityFilter {
    private boolean active = false;
    private ArrayList<PointF> points;
    private int textureUnit = 2;
    private PointF position = new PointF();
    private ArrayList<GlTexture> textures = new ArrayList<>();
    public static String vertexShader = "";
    public static String fragmentShader = "";
    private PointF scale = new PointF();
    private boolean flipped = false;

    /**
     * 初始化滤镜
     */
    public SparkleFilter() {
        // Uses the static shader strings as they are when the constructor runs, and turns off the
        // inherited clearOnDraw flag.
        super(vertexShader, fragmentShader);
        clearOnDraw = false;
    }

    public void setSparklePoints(ArrayList<PointF> pts) {
        if (pts == null) {
            return;
        }
        // Null input is ignored and the current points are kept. Otherwise the list is copied, so
        // later changes to the caller's list do not alter it, though the PointF objects themselves
        // are shared.
        if (points == null) {
            points = new ArrayList<>();
        }
        points.clear();
        points.addAll(pts);
    }

    @Override
    protected void onDraw() {
        super.onDraw();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
        // Needs at least one entry in textures; only the first one is used.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.get(0).getTextureId());
        GLES20.glUniform1i(getUniformLocation("sparkleTexture"), textureUnit);
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE, ONE blending adds each quad's color onto what the target already holds.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        // While inactive, or with no points, apply is set to 0 and no per-point draw is issued.
        if (active) {
            if (points != null && points.size() > 0) {
                GLES20.glUniform1i(getUniformLocation("apply"), 1);
                for (int i = 0; i < points.size(); ++i) {
                    updatePosition(points.get(i));
                    int translate = getUniformLocation("translate");
                    // The translation is the centred position scaled by the same factors that are
                    // sent as the scale uniform.
                    GLES20.glUniform2f(translate, position.x * scale.x, position.y * scale.y);
                    int scaleLocation = getUniformLocation("scale");
                    GLES20.glUniform2f(scaleLocation, scale.x, scale.y);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                }
            } else {
                GLES20.glUniform1i(getUniformLocation("apply"), 0);
            }
        } else {
            GLES20.glUniform1i(getUniformLocation("apply"), 0);
        }
        // Blending is switched off again so later passes draw without it.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public void onInit() {
        super.onInit();
        System.currentTimeMillis();
        for (int i = 0; i < textures.size(); i++) {
            textures.get(i).load();
        }
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public SparkleFilter clone() {
        // Copies only the points, as a shallow list clone; textures, active and flipped start at
        // their defaults.
        SparkleFilter filter = new SparkleFilter();
        if (points != null) {
            filter.setSparklePoints((ArrayList<PointF>)this.points.clone());
        }
        return filter;
    }

    /**
     * Turns a point in 0..1 coordinates into an offset from the centre with x mirrored, and
     * negates y unless flipped. For example, (0.75, 0.25) becomes (-0.25, 0.25), or (-0.25, -0.25)
     * when flipped.
     */
    private void updatePosition(PointF pt) {
        if (position == null) {
            position = new PointF(-(pt.x - 0.5f), (flipped ? 1 : -1) * (pt.y - 0.5f));
        } else {
            position.set(-(pt.x - 0.5f), (flipped ? 1 : -1) * (pt.y - 0.5f));
        }
    }
}
