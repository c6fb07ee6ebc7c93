/*
 * Clockwise rotations in 90-degree steps; isHorizontal() is true only for CW_0 and CW_180.
 */
package com.elvaren.android.engine.video.model;

public enum Rotation {

    CW_0,
    CW_90,
    CW_180,
    CW_270;

    public static boolean isHorizontal(Rotation rotation) {
        return rotation == CW_0 || rotation == CW_180;
    }

}
