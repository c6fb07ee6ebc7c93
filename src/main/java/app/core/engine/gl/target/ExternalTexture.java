package app.core.engine.gl.target;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;

import com.elvaren.android.engine.view.TextureSource;

import java.io.IOException;

import app.core.engine.base.camera.CameraHelper;

/**
 * The camera's frames as an external OES texture: a SurfaceTexture on the given texture name that
 * tells its listener when a new frame is ready.
 */
public class ExternalTexture implements TextureSource, SurfaceTexture.OnFrameAvailableListener {
    private final SurfaceTexture surfaceTexture;
    private TextureSourceListener listener;

    public ExternalTexture(int glTexName) {
        surfaceTexture = new SurfaceTexture(glTexName);
        surfaceTexture.setOnFrameAvailableListener(this);
    }

    @Override
    public void setSize(int inputWidth, int inputHeight) {
        surfaceTexture.setDefaultBufferSize(inputWidth, inputHeight);
    }

    /**
     * Sends the camera's preview into this texture and starts the preview.
     */
    @Override
    public void setCamera(CameraHelper camera) throws IOException {
        camera.setPreviewTexture(surfaceTexture);
    }

    @Override
    public void setInput(TextureSourceListener listener) {
        this.listener = listener;
    }

    /**
     * The texture target the name must be bound to.
     */
    @Override
    public int getTextureId() {
        return GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    public void setTransform(float[] matrix) {
        surfaceTexture.getTransformMatrix(matrix);
    }

    /**
     * Latches the newest frame into the texture (GL thread).
     */
    @Override
    public void recycle() {
        surfaceTexture.updateTexImage();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        if (listener != null) {
            listener.onSourceChanged(this);
        }
    }
}
