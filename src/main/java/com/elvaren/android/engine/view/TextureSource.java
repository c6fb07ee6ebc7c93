/*
 * Declares a texture source that takes a size, a camera helper and a change listener, exposes its
 * texture id and a transform matrix, and can be recycled.
 */
package com.elvaren.android.engine.view;

import app.core.engine.base.camera.CameraHelper;

import java.io.IOException;

public interface TextureSource {

    interface TextureSourceListener {
        void onSourceChanged(TextureSource source);
    }

    void setSize(int inputWidth, int inputHeight);

    void setCamera(CameraHelper camera) throws IOException;

    void setInput(TextureSourceListener listener);

    int getTextureId();

    void setTransform(float[] matrix);

    void recycle();
}
