/*
 * Describes one collage image: its name and file path, the Rect it covers on the canvas, its
 * Rotation and whether it is flipped.
 */
package com.elvaren.android.engine.video.model;

import android.graphics.Rect;

/**
 * 이미지데이터
 */
public class ImageItem {
    public String name;
    public String path;
    public Rect region;
    public Rotation rotation;
    public boolean flipped;

    public ImageItem(String name, String path, Rect region, Rotation rotation, boolean flipped) {
        this.name = name;
        this.path = path;
        this.region = region;
        this.rotation = rotation;
        this.flipped = flipped;
    }
}
