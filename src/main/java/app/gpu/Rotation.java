package app.gpu;

/**
 * Rotation of an image or texture, in quarter turns.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    /** Any angle in degrees, counted in whole quarter turns. */
    public static Rotation fromDegrees(int degrees) {
        return values()[(((degrees % 360) + 360) % 360) / 90];
    }

    public static boolean isPortrait(Rotation rotation) {
        return rotation == ROTATION_90 || rotation == ROTATION_270;
    }
}
