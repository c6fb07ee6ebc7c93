/*
 * Runs the inherited entries list in order like its parent chain, but two flags decide which
 * passes run, and two textures are carried through the chain instead of one. The first flag comes
 * from the first FirstFilter entry and gates that filter plus any ShadowFilter or HighlightFilter.
 * The second comes from the first SparkleFilter's isActive and gates SparkleFilter passes and the
 * pass named after SecondFilter. The main texture advances through every pass that renders into a
 * RenderTarget except SparkleFilter, whose output is kept aside as the second input of the
 * SecondFilter pass. Entries must already exist, normally built by createFrameBuffers, which gives
 * every entry but the last an offscreen target so that only the last draws to the caller's output.
 */
package render.filter;

import android.opengl.GLES20;
import android.util.Pair;

import render.gl.RenderTarget;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ConditionalFilterGroup extends FilterGroup {

    /**
     * Wraps the varargs in a fixed-size list view; addFilter later swaps it for a growable copy.
     */
    public ConditionalFilterGroup(IdentityFilter... filter) {
        this(Arrays.asList(filter));
    }

    /**
     * Returns isEnabled() of the first entry whose filter is a FirstFilter, scanning in list
     * order. With no such entry, including an empty list, it returns true, so the passes it gates
     * still run.
     */
    private boolean isFirstFilterEnabled() {
        boolean enable = true;
        for (int i = 0; i < entries.size(); i++) {
            Pair<IdentityFilter, RenderTarget> entry = entries.get(i);
            if (entry.first != null) {
                if (entry.first instanceof FirstFilter) {
                    FirstFilter group = (FirstFilter)entry.first;
                    enable = group.isEnabled();
                    break;
                }
            }
        }
        return enable;
    }

    /**
     * Reads isActive() from the first SparkleFilter entry, scanning in list order, and returns
     * true when none exists. Its result gates SparkleFilter passes and the pass whose name matches
     * SecondFilter.
     */
    private boolean isSecondFilterEnabled() {
        boolean enable = true;
        for (int i = 0; i < entries.size(); i++) {
            Pair<IdentityFilter, RenderTarget> entry = entries.get(i);
            if (entry.first != null) {
                if (entry.first instanceof SparkleFilter) {
                    SparkleFilter group = (SparkleFilter)entry.first;
                    enable = group.isActive();
                    break;
                }
            }
        }
        return enable;
    }

    /**
     * Final output goes to frameBufferHelper, or to default framebuffer 0 when it is null;
     * offscreen passes draw into their own target with a viewport sized to it. Example with input
     * 5 and entries FirstFilter (target texture 11), SparkleFilter (target texture 12),
     * SecondFilter (no target), both flags true: FirstFilter draws (5, 5) into 11, SparkleFilter
     * draws (11, 11) into 12 and only secondCopyTexture becomes 12, then SecondFilter draws (11,
     * 12) with the caller's buffers into the output.
     */
    @Override
    public void draw(int textureId, RenderTarget frameBufferHelper,
                     FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        // Both flags are read once before the loop, so a filter toggled during this draw takes
        // effect only on the next one.
        boolean firstFilterEnabled = isFirstFilterEnabled();
        boolean secondFilterEnabled = isSecondFilterEnabled();
        // firstCopyTexture is the running main input. secondCopyTexture holds the latest
        // SparkleFilter output and starts as the original input, so a SecondFilter pass with no
        // SparkleFilter before it receives the original input as its second texture.
        int firstCopyTexture = textureId;
        int secondCopyTexture = firstCopyTexture;
        for (int i = 0; i < entries.size(); i++) {
            Pair<IdentityFilter, RenderTarget> entry = entries.get(i);
            if (entry.first != null) {
                boolean preset = false;
                // Matches the string from getName() against simple class names rather than using
                // instanceof, so any filter whose name matches takes the special branch whatever
                // its class; a null name falls through to the general path.
                String clsName = entry.first.getName();
                if (clsName != null) {
                    if (clsName.equals(FirstFilter.class.getSimpleName())) {
                        if (firstFilterEnabled) {
                            if (null != entry.second) {
                                entry.second.bind();
                                GLES20.glViewport(0, 0, entry.second.getWidth(), entry.second.getHeight());
                                // The group's original input is passed as the first texture, even
                                // when earlier passes have already advanced firstCopyTexture.
                                entry.first.draw(textureId, firstCopyTexture);
                                firstCopyTexture = entry.second.getTextureId();
                            } else {
                                if (frameBufferHelper != null) {
                                    frameBufferHelper.bind();
                                } else {
                                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                                }
                                entry.first.draw(textureId, firstCopyTexture, gLCubeBuffer, gLTextureBuffer);
                            }
                        }
                        // Marked handled even when disabled, so a disabled FirstFilter is skipped
                        // entirely and firstCopyTexture passes through unchanged.
                        preset = true;
                    } else if (clsName.equals(SecondFilter.class.getSimpleName())) {
                        if (secondFilterEnabled) {
                            if (null != entry.second) {
                                entry.second.bind();
                                GLES20.glViewport(0, 0, entry.second.getWidth(), entry.second.getHeight());
                                entry.first.draw(firstCopyTexture, secondCopyTexture);
                                // The SecondFilter result becomes the main texture, while
                                // secondCopyTexture keeps the SparkleFilter output.
                                firstCopyTexture = entry.second.getTextureId();
                            } else {
                                if (frameBufferHelper != null) {
                                    frameBufferHelper.bind();
                                } else {
                                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                                }
                                entry.first.draw(firstCopyTexture, secondCopyTexture, gLCubeBuffer, gLTextureBuffer);
                            }
                        } else {
                            // When disabled, an entry that has a target is skipped, but an entry
                            // without one still binds the output and draws into it, with 0 as its
                            // second texture.
                            if (null == entry.second) {
                                if (frameBufferHelper != null) {
                                    frameBufferHelper.bind();
                                } else {
                                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                                }
                                entry.first.draw(firstCopyTexture, 0);
                            }
                        }
                        preset = true;
                    }
                }
                if (!preset) {
                    // Passes gated by a cleared flag are skipped without advancing either texture;
                    // ShadowFilter and HighlightFilter follow the FirstFilter flag.
                    if (!firstFilterEnabled && (entry.first != null && entry.first instanceof ShadowFilter)) continue;
                    if (!firstFilterEnabled && (entry.first != null && entry.first instanceof HighlightFilter)) continue;
                    if (!secondFilterEnabled && (entry.first != null && entry.first instanceof SparkleFilter)) continue;
                    if (null != entry.second) {
                        entry.second.bind();
                        GLES20.glViewport(0, 0, entry.second.getWidth(), entry.second.getHeight());
                        // General offscreen passes read the main texture as both of their inputs.
                        entry.first.draw(firstCopyTexture, firstCopyTexture);
                        // A SparkleFilter result is parked in secondCopyTexture instead of
                        // becoming the next input, so the pass after it still reads the image from
                        // before the sparkle pass.
                        if (entry.first != null && entry.first instanceof SparkleFilter) {
                            secondCopyTexture = entry.second.getTextureId();
                        } else {
                            firstCopyTexture = entry.second.getTextureId();
                        }
                    } else {
                        if (frameBufferHelper != null) {
                            frameBufferHelper.bind();
                        } else {
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        }
                        // The general pass without a target draws the main texture with the
                        // caller's two buffers.
                        entry.first.draw(firstCopyTexture, gLCubeBuffer, gLTextureBuffer);
                    }
                }
            }
        }
    }

    /**
     * The parent constructor stores the given collection itself as the filter list.
     */
    public ConditionalFilterGroup(Collection<IdentityFilter> filters) {
        super(filters);
    }

    /**
     * Clones each filter into a new group; the copy starts with an empty entries list, so it draws
     * nothing until createFrameBuffers runs on it.
     */
    @Override
    public ConditionalFilterGroup clone() {
        Collection<IdentityFilter> newFilters = new ArrayList<>();
        for (IdentityFilter groupFilter : filters) {
            newFilters.add(groupFilter.clone());
        }
        return new ConditionalFilterGroup(newFilters);
    }

    /**
     * Same flow as the RenderTarget overload, but the output is a raw framebuffer id bound
     * directly, and general offscreen passes clear their target first. This class also overrides
     * the RenderTarget-and-buffers overload, so the parent's forwarding to this method does not
     * apply here.
     */
    @Override
    public void draw(int textureId, int frameBuffer,
                     FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        boolean firstFilterEnabled = isFirstFilterEnabled();
        boolean secondFilterEnabled = isSecondFilterEnabled();
        int firstCopyTexture = textureId;
        int secondCopyTexture = firstCopyTexture;
        for (int i = 0; i < entries.size(); i++) {
            Pair<IdentityFilter, RenderTarget> entry = entries.get(i);
            if (entry.first != null) {
                boolean preset = false;
                String clsName = entry.first.getName();
                if (clsName != null) {
                    if (clsName.equals(FirstFilter.class.getSimpleName())) {
                        if (firstFilterEnabled) {
                            if (null != entry.second) {
                                entry.second.bind();
                                GLES20.glViewport(0, 0, entry.second.getWidth(), entry.second.getHeight());
                                entry.first.draw(textureId, firstCopyTexture);
                                firstCopyTexture = entry.second.getTextureId();
                            } else {
                                // Id 0 selects the default framebuffer.
                                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
                                entry.first.draw(textureId, firstCopyTexture, gLCubeBuffer, gLTextureBuffer);
                            }
                        }
                        preset = true;
                    } else if (clsName.equals(SecondFilter.class.getSimpleName())) {
                        if (secondFilterEnabled) {
                            if (null != entry.second) {
                                entry.second.bind();
                                GLES20.glViewport(0, 0, entry.second.getWidth(), entry.second.getHeight());
                                entry.first.draw(firstCopyTexture, secondCopyTexture);
                                firstCopyTexture = entry.second.getTextureId();
                            } else {
                                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
                                entry.first.draw(firstCopyTexture, secondCopyTexture, gLCubeBuffer, gLTextureBuffer);
                            }
                        } else {
                            if (null == entry.second) {
                                // Even disabled, an entry with no target draws into the output,
                                // passing 0 as the second texture.
                                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
                                entry.first.draw(firstCopyTexture, 0);
                            }
                        }
                        preset = true;
                    }
                }
                if (!preset) {
                    if (!firstFilterEnabled && (entry.first != null && entry.first instanceof ShadowFilter)) continue;
                    if (!firstFilterEnabled && (entry.first != null && entry.first instanceof HighlightFilter)) continue;
                    if (!secondFilterEnabled && (entry.first != null && entry.first instanceof SparkleFilter)) continue;
                    if (null != entry.second) {
                        entry.second.bind();
                        GLES20.glViewport(0, 0, entry.second.getWidth(), entry.second.getHeight());
                        // Only general passes clear here. For a SparkleFilter, whose onDraw
                        // enables additive blending, this clear sets what its quads are added
                        // onto; the RenderTarget overloads do not clear at this point.
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        entry.first.draw(firstCopyTexture, firstCopyTexture);
                        if (entry.first != null && entry.first instanceof SparkleFilter) {
                            secondCopyTexture = entry.second.getTextureId();
                        } else {
                            firstCopyTexture = entry.second.getTextureId();
                        }
                    } else {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
                        entry.first.draw(firstCopyTexture, gLCubeBuffer, gLTextureBuffer);
                    }
                }
            }
        }
    }

    /**
     * Variant without vertex buffers: every pass, the last one included, uses the two-texture
     * draw, and the output is frameBufferHelper or framebuffer 0 when it is null.
     */
    @Override
    public void draw(int textureId, RenderTarget frameBufferHelper) {
        boolean firstFilterEnabled = isFirstFilterEnabled();
        boolean secondFilterEnabled = isSecondFilterEnabled();
        int firstCopyTexture = textureId;
        int secondCopyTexture = firstCopyTexture;
        for (int i = 0; i < entries.size(); i++) {
            Pair<IdentityFilter, RenderTarget> entry = entries.get(i);
            if (entry.first != null) {
                boolean preset = false;
                String clsName = entry.first.getName();
                if (clsName != null) {
                    if (clsName.equals(FirstFilter.class.getSimpleName())) {
                        if (firstFilterEnabled) {
                            if (null != entry.second) {
                                entry.second.bind();
                                GLES20.glViewport(0, 0, entry.second.getWidth(), entry.second.getHeight());
                                entry.first.draw(textureId, firstCopyTexture);
                                firstCopyTexture = entry.second.getTextureId();
                            } else {
                                if (frameBufferHelper != null) {
                                    frameBufferHelper.bind();
                                } else {
                                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                                }
                                // Unlike the buffer overloads, the final FirstFilter pass uses the
                                // same two-texture call as its offscreen form.
                                entry.first.draw(textureId, firstCopyTexture);
                            }
                        }
                        preset = true;
                    } else if (clsName.equals(SecondFilter.class.getSimpleName())) {
                        if (secondFilterEnabled) {
                            if (null != entry.second) {
                                entry.second.bind();
                                GLES20.glViewport(0, 0, entry.second.getWidth(), entry.second.getHeight());
                                entry.first.draw(firstCopyTexture, secondCopyTexture);
                                firstCopyTexture = entry.second.getTextureId();
                            } else {
                                if (frameBufferHelper != null) {
                                    frameBufferHelper.bind();
                                } else {
                                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                                }
                                entry.first.draw(firstCopyTexture, secondCopyTexture);
                            }
                        } else {
                            if (null == entry.second) {
                                if (frameBufferHelper != null) {
                                    frameBufferHelper.bind();
                                } else {
                                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                                }
                                // An entry with no target still draws with 0 as the second texture
                                // when SecondFilter is disabled.
                                entry.first.draw(firstCopyTexture, 0);
                            }
                        }
                        preset = true;
                    }
                }
                if (!preset) {
                    if (!firstFilterEnabled && (entry.first != null && entry.first instanceof ShadowFilter)) continue;
                    if (!firstFilterEnabled && (entry.first != null && entry.first instanceof HighlightFilter)) continue;
                    if (!secondFilterEnabled && (entry.first != null && entry.first instanceof SparkleFilter)) continue;
                    if (null != entry.second) {
                        entry.second.bind();
                        GLES20.glViewport(0, 0, entry.second.getWidth(), entry.second.getHeight());
                        entry.first.draw(firstCopyTexture, firstCopyTexture);
                        if (entry.first != null && entry.first instanceof SparkleFilter) {
                            secondCopyTexture = entry.second.getTextureId();
                        } else {
                            firstCopyTexture = entry.second.getTextureId();
                        }
                    } else {
                        if (frameBufferHelper != null) {
                            frameBufferHelper.bind();
                        } else {
                            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        }
                        // The general pass without a target also reads the main texture as both
                        // inputs, matching the offscreen passes.
                        entry.first.draw(firstCopyTexture, firstCopyTexture);
                    }
                }
            }
        }
    }
}
