package app.gpu;

/**
 * Texture coordinates of the quad whose corners are bottom-left, bottom-right, top-left,
 * top-right. NO_ROTATION maps a bitmap uploaded top row first upright into a framebuffer.
 */
public class TexCoords {
    public static final float[] NO_ROTATION = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f,
    };
    public static final float[] DEFAULT_COORDS = NO_ROTATION;
    public static final float[] coords = NO_ROTATION;

    private static final float[] ROTATED_90 = {
            1f, 1f,
            1f, 0f,
            0f, 1f,
            0f, 0f,
    };
    private static final float[] ROTATED_180 = {
            1f, 0f,
            0f, 0f,
            1f, 1f,
            0f, 1f,
    };
    private static final float[] ROTATED_270 = {
            0f, 0f,
            0f, 1f,
            1f, 0f,
            1f, 1f,
    };

    /**
     * A fresh array each call, so callers may change it.
     */
    public static float[] getCoords(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] base;
        if (rotation == Rotation.ROTATION_90) {
            base = ROTATED_90;
        } else if (rotation == Rotation.ROTATION_180) {
            base = ROTATED_180;
        } else if (rotation == Rotation.ROTATION_270) {
            base = ROTATED_270;
        } else {
            base = NO_ROTATION;
        }
        float[] result = base.clone();
        for (int i = 0; i < result.length; i += 2) {
            if (flipHorizontal) {
                result[i] = 1f - result[i];
            }
            if (flipVertical) {
                result[i + 1] = 1f - result[i + 1];
            }
        }
        return result;
    }
}
