/*
 * Chains filters so that each pass's output texture feeds the next, and only the final pass draws
 * to the caller's output. filters holds the configured list, and createFrameBuffers turns it into
 * entries, pairing every filter but the last with an offscreen RenderTarget. The expected order is
 * prepare, createFrameBuffers, then onSizeChanged, which resizes every target to the surface size,
 * then draw, and finally destroy to free the targets.
 */
package render.filter;

import android.opengl.GLES20;
import android.util.Pair;

import render.gl.RenderTarget;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 滤镜链
 * 可以传入一组滤镜，作为链来使用
 */
public class FilterGroup {
    /**
     * The configured filters; changes reach entries only when createFrameBuffers runs again.
     */
    protected Collection<IdentityFilter> filters;
    /**
     * Texture fed to the next pass during draw; the draw methods' parameters of the same name
     * shadow it.
     */
    private int textureId;
    /**
     * Copy-on-write, so each loop over entries works on a snapshot and is not disturbed by a
     * concurrent createFrameBuffers or destroy.
     */
    protected final CopyOnWriteArrayList<Pair<IdentityFilter, RenderTarget>> entries
            = new CopyOnWriteArrayList<>();

    public FilterGroup() {
        filters = new ArrayList<>();
    }

    public void addFilter(IdentityFilter filter) {
        if (filter != null) {
            // Copies into a new list and inserts at the front, so the newest filter runs first;
            // the copy also lets a fixed-size list from the varargs constructor grow.
            List<IdentityFilter> filterList = new ArrayList<>(filters);
            filterList.add(0, filter);
            filters = filterList;
        }
    }

    /**
     * 初始化各个滤镜
     */
    public int prepare() {
        for (IdentityFilter filter : filters) {
            filter.init();
        }
        return 0;
    }

    /**
     * 初始化帧缓存帧，需要列表中滤镜创建好的情况下使用
     */
    public void createFrameBuffers() {
        if (filters != null) {
            int filterSize = filters.size();
            int filterCount = 0;
            // Targets from an earlier call are released before the list is rebuilt, rather than
            // dropped.
            for (Pair<IdentityFilter, RenderTarget> entry : entries) {
                if (entry.second != null) {
                    entry.second.release();
                }
            }
            entries.clear();
            for (IdentityFilter filter : filters) {
                filter.onInit();
                filterCount++;
                RenderTarget bufferHelper = null;
                // Only the last filter gets no target and draws to the output passed to draw. An
                // empty list leaves entries empty, and draw then does nothing.
                if (filterCount < filterSize) {
                    bufferHelper = new RenderTarget();
                }
                entries.add(Pair.create(filter, bufferHelper));
            }
        }
    }

    /**
     * 克隆
     */
    @Override
    public FilterGroup clone() {
        // filters can be null through the collection constructor.
        if (filters == null) {
            return null;
        }
        Collection<IdentityFilter> newFilters = new ArrayList<>();
        for (IdentityFilter groupFilter : filters) {
            final IdentityFilter filterClone = groupFilter.clone();
            // Clones are marked uninitialized, and the new group has no entries until
            // createFrameBuffers runs on it.
            filterClone.setInitialized(false);
            newFilters.add(filterClone);
        }
        return new FilterGroup(newFilters);
    }

    public FilterGroup(IdentityFilter... filter) {
        this(Arrays.asList(filter));
    }

    /**
     * 销毁
     */
    public void destroy() {
        try {
            for (Pair<IdentityFilter, RenderTarget> entry : entries) {
                if (entry.first != null) {
                    entry.first.destroy();
                }
                if (entry.second != null) {
                    entry.second.release();
                }
            }
            entries.clear();
        } catch (Exception e) { }
    }

    public FilterGroup(Collection<IdentityFilter> filters) {
        this.filters = filters;
    }

    /**
     * 当Surface大小改变的时候回调
     * @param width
     * @param height
     */
    public void onSizeChanged(int width, int height) {
        for (Pair<IdentityFilter, RenderTarget> entry : entries) {
            if (entry.first != null) {
                entry.first.onSizeChanged(width, height);
            }
            if (null != entry.second) {
                // Every target gets the surface size, so intermediate passes render at full size.
                entry.second.resize(width, height);
            }
        }
    }

    /**
     * 滤镜链渲染调用
     * @param textureId
     * @param frameBufferHelper
     */
    public void draw(int textureId, RenderTarget frameBufferHelper) {
        this.textureId = textureId;
        for (Pair<IdentityFilter, RenderTarget> entry : entries) {
            if (null != entry.second) {
                if (null != entry.first) {
                    entry.second.bind();
                    GLES20.glViewport(0, 0, entry.second.getWidth(), entry.second.getHeight());
                    // The first argument is the current chain texture and the second is the
                    // group's original input. With input 7 and targets holding textures 20 and 21
                    // before a final entry, the passes draw (7, 7), (20, 7), then (21, 7) to the
                    // output.
                    entry.first.draw(this.textureId, textureId);
                }
                // A target whose filter is null still passes its texture on as the next input.
                this.textureId = entry.second.getTextureId();
            } else {
                if (frameBufferHelper != null) {
                    frameBufferHelper.bind();
                } else {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                }
                if (null != entry.first) {
                    entry.first.draw(this.textureId, textureId);
                }
            }
        }
    }

    /**
     * 滤镜链渲染调用
     * @param textureId
     * @param frameBufferHelper
     */
    public void draw(int textureId, RenderTarget frameBufferHelper,
                     FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        // A null helper maps to framebuffer 0, the default.
        draw(textureId,
                frameBufferHelper != null ? frameBufferHelper.getFrameBufferId() : 0,
                gLCubeBuffer, gLTextureBuffer);
    }

    public void draw(int textureId, int frameBuffer,
                     FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        this.textureId = textureId;
        for (Pair<IdentityFilter, RenderTarget> entry : entries) {
            if (null != entry.second) {
                if (null != entry.first) {
                    entry.second.bind();
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    // Intermediate passes receive the target itself, no viewport is set here, and
                    // only the last pass uses the caller's buffers.
                    entry.first.draw(this.textureId, entry.second);
                }
                this.textureId = entry.second.getTextureId();
            } else {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
                if (null != entry.first) {
                    entry.first.draw(this.textureId, gLCubeBuffer, gLTextureBuffer);
                }
            }
        }
    }
}
