/*
 * Declares what a view must offer to show a bitmap through a filter group: setting the image with
 * or without a handler, rotation and flips, swapping filters, refreshing, releasing and redrawing.
 */
package com.elvaren.android.engine.view;

import android.graphics.Bitmap;

import app.ui.base.util.MessageHandler;
import app.gpu.Rotation;
import render.filter.FilterGroup;

public interface ImageDisplay {

    void setImageWithFilter(Bitmap inputBitmap, FilterGroup newFilterGroup);

    void setImageWithOptions(Bitmap inputBitmap, MessageHandler handler, FilterGroup newFilterGroup, Rotation rotation, boolean flipX, boolean flipY);

    void setShader(FilterGroup newFilterGroup);
    void refresh();
    void release();
    FilterGroup getShader();
    void requestRender();
}
