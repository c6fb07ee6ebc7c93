/*
 * Image-only GL TextureView that holds a bitmap and an ImageRenderer, forwarding images, filters,
 * rotation, scale type and output size to the renderer. Methods that change what is shown request
 * a redraw afterwards; rotation and the size setters do not. Shader changes are applied on the GL
 * thread. There is no edit-mode guard, and most methods call the renderer without a null check.
 */
package com.elvaren.android.engine.view;

import app.gpu.Rotation;
import render.filter.FilterGroup;

import lib.common.engine.core.egl.EglConfigChooser;
import lib.common.engine.core.egl.EglContextFactory;
import app.ui.base.util.DebugLog;
import app.ui.base.util.MessageHandler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.elvaren.android.engine.base.ogles.GLTextureView;

public class GLTextureBase extends GLTextureView implements ImageDisplay {
    protected ImageRenderer renderer;
    /**
     * Last bitmap given to the renderer; refresh, setScaleType and recycleImage recycle it, while
     * resetImage only drops it.
     */
    protected Bitmap image;
    protected MessageHandler handler;

    public GLTextureBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGl();
    }
    
    public GLTextureBase(Context context) {
        super(context);
        initGl();
    }

    /**
     * Client version 2 requests an OpenGL ES 2.0 context, set before createRenderer installs the
     * renderer.
     */
    @SuppressLint("NewApi")
    private void initGl() {
        setEGLConfigChooser(new EglConfigChooser(false));
        setEGLContextFactory(new EglContextFactory());
        setEGLContextClientVersion(2);
        createRenderer();
    }

    @Override
    public void setImageWithOptions(final Bitmap bitmap, final MessageHandler handler, FilterGroup filter, Rotation rotation, boolean isLeft, boolean isTop) {
        if(filter == null) {
            DebugLog.Logger.info("setImageAllParam error : filter is null");
            return;
        }
        this.image = bitmap;
        renderer.setImageBitmapWithOptions(bitmap, false, handler, filter, rotation, isLeft, isTop);
        requestRender();
    }
    
    @Override
    public void requestRender() {
        super.requestRender();
    }

    @Override
    public void setImageWithFilter(final Bitmap bitmap, FilterGroup filter) {
        if(filter == null) {
            DebugLog.Logger.info("setImageAllParam error : filter is null");
            return;
        }
        this.image = bitmap;
        renderer.setImageBitmapWithOptions(bitmap, false, null, filter, null, false, false);
        requestRender();
    }

    @Override
    public void refresh() {
        renderer.deleteTexture();
        if (null != image && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
        requestRender();
    }

    public int getFinalHeight() {
        return renderer.getOutputHeight();
    }

    public int getFinalWidth() {
        return renderer.getOutputWidth();
    }
    
    public Rotation getIRotation() {
        return renderer.getRotation();
    }

    @Override
    public MessageHandler getHandler() {
        return handler;
    }

    public Bitmap getImage() {
        return image;
    }
    
    @Override
    public FilterGroup getShader() {
        if(null == renderer){
            return null;
        }
        return renderer.getShader();
    }
    
    /**
     * Drops the reference without recycling, so the caller keeps ownership of the bitmap.
     */
    public void resetImage() {
        image = null;
        renderer.deleteTexture();
        requestRender();
    }

    protected void createRenderer() {
        renderer = new ImageRenderer(null, this);
        setRenderer(renderer);
        setRenderMode(0);
    }

    /**
     * image is nulled only when it is recycled here; an already-recycled bitmap stays referenced.
     */
    public void recycleImage() {
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image = null;
        }
    }

    @Override
    public void release() {
        recycleImage();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.release();
                }
            }
        });
        
        if (null != handler) {
            handler.sendEmptyMessage(5863);
        }
        
        setHandler(null);
    }

    public void setFinalHeight(int h) {
        renderer.setOutputHeight(h);
    }

    public void setFinalWidth(int w) {
        renderer.setOutputWidth(w);
    }

    public void setHandler(MessageHandler handler) {
        this.handler = handler;
        if (renderer != null) {
            renderer.setHandler(handler);
        }
    }
    public void setImage(Bitmap image) {
        this.image = image;
        renderer.setImageBitmap(image, false, null);
        requestRender();
    }
    
    /**
     * No redraw is requested; the new rotation shows on the next render.
     */
    public void setRotation(Rotation r) {
        renderer.setRotation(r);
    }

    /**
     * Resets the texture and recycles the image, then redraws; setScaleTypeOnly changes only the
     * mode.
     */
    public void setScaleType(ScaleType type) {
        renderer.setScaleType(type);
        renderer.deleteTexture();
        if (image != null && !image.isRecycled()) {
            image.recycle();
        }
        image = null;
        requestRender();
    }
    public void setScaleTypeOnly(ScaleType type) {
        renderer.setScaleType(type);
    }
    
    @Override
    public void setShader(final FilterGroup method) {
        if (method == null) {
            DebugLog.Logger.info("setShader error : shader is null");
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setShader(method);
                requestRender();
            }
        });
    }
    
    public static enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP
    }
}
