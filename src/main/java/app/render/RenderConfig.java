package app.render;

/**
 * Limits the renderer learns on the GL thread and the camera preview reads.
 */
public class RenderConfig {
    /**
     * GL_MAX_TEXTURE_SIZE; 0 until a GL surface was created, and the camera does not start before.
     */
    public static int maxTextureSize = 0;
    /**
     * Largest bitmap side that can still be uploaded as a texture.
     */
    public static int maxBitmapSize = 0;
    /**
     * Preview frame rate cap taken from the camera's fps range; 9999 means no cap.
     */
    public static int defaultLimit = 9999;
}
