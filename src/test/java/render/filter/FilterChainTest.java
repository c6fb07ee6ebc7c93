/*
 * Robolectric tests of the draw order in FilterGroup and ConditionalFilterGroup. Draws are
 * recorded as text, and stage textures are read from group.entries to show which texture each
 * stage received. Each group needs createFrameBuffers and then onSizeChanged before its stages
 * hold render targets.
 */
package render.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import render.gl.RenderTarget;

@RunWith(RobolectricTestRunner.class)
public class FilterChainTest {
    private final List<String> drawn = new ArrayList<>();

    @Test
    public void beautyStagesRunInOrderBeforeTheFilterAndDropOutWhenBeautyIsOff() {
        // The overlay records both textures, showing it gets the original input as well as the
        // previous stage's output.
        OverlayFilter beauty = new OverlayFilter() {
            @Override
            public void draw(int tex, int tex2) {
                drawn.add("overlay(" + tex + "," + tex2 + ")");
            }
        };
        // as the catalogue builds it: the provider's chain, then the beauty stages added in front
        ConditionalFilterGroup group = new ConditionalFilterGroup(new FilterType() {
            @Override
            public void draw(int tex, int tex2) {
                drawn.add("type(" + tex + ")");
            }
        });
        group.addFilter(beauty);
        group.addFilter(new ShadowFilter(0f, 0.004f, 2.135f) {
            @Override
            public void draw(int tex, int tex2) {
                drawn.add("shadow(" + tex + ")");
            }
        });
        group.addFilter(new GlowFilter(0.003f, 0f, 2.135f) {
            @Override
            public void draw(int tex, int tex2) {
                drawn.add("glow(" + tex + ")");
            }
        });
        group.createFrameBuffers();
        group.onSizeChanged(64, 48);
        RenderTarget out = new RenderTarget();
        out.resize(64, 48);

        // Trace with input 7: glow draws 7, shadow reads the first stage texture, overlay reads 7
        // plus the second, and the type reads the third. That is the reverse of the order they
        // were added.
        group.draw(7, out);
        List<Integer> textures = stageTextures(group);
        assertEquals("[glow(7), shadow(" + textures.get(0) + "), overlay(7," + textures.get(1)
                + "), type(" + textures.get(2) + ")]", drawn.toString());

        drawn.clear();
        // Hiding the overlay drops all three added stages, so the type draws the input 7 directly.
        beauty.setVisible(false);
        group.draw(7, out);
        assertEquals("[type(7)]", drawn.toString());
    }

    @Test
    public void aPlainGroupRunsTheNewestFilterFirstAndItsLastStageDrawsWithTheCallersQuad() {
        FilterGroup group = new FilterGroup(recorder("a"));
        group.addFilter(recorder("b"));
        group.createFrameBuffers();
        group.onSizeChanged(8, 8);

        // b, the newest filter, draws input 3 into a stage target; a then draws that stage's
        // texture through the quad overload.
        group.draw(3, 0, null, null);
        assertEquals("[b(3), a(" + stageTextures(group).get(0) + ",quad)]", drawn.toString());

        // a copy has no stages until its framebuffers are made
        drawn.clear();
        group.clone().draw(3, 0, null, null);
        assertEquals("[]", drawn.toString());
    }

    /**
     * The two draw overloads log differently (",quad" suffix), so the test can tell a stage draw
     * from the final draw with the caller's buffers.
     */
    private IdentityFilter recorder(final String name) {
        return new IdentityFilter() {
            @Override
            public void draw(int tex, RenderTarget target) {
                drawn.add(name + "(" + tex + ")");
            }

            @Override
            public void draw(int tex, FloatBuffer cube, FloatBuffer coords) {
                drawn.add(name + "(" + tex + ",quad)");
            }
        };
    }

    /**
     * Collects the texture ids of entries that have a render target, in entry order; entries
     * without one are skipped.
     */
    private static List<Integer> stageTextures(FilterGroup group) {
        List<Integer> textures = new ArrayList<>();
        for (android.util.Pair<IdentityFilter, RenderTarget> entry : group.entries) {
            if (entry.second != null) {
                textures.add(entry.second.getTextureId());
            }
        }
        return textures;
    }
}
