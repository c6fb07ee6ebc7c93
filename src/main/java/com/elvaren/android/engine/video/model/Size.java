/*
 * Mutable width and height pair with public fields.
 */
package com.elvaren.android.engine.video.model;

public class Size {

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width;
    public int height;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Swaps width and height in place and returns this, so the receiver itself changes; 1280x720
     * becomes 720x1280.
     */
    public Size swapDimensions() {
        int tmp = width;
        width = height;
        height = tmp;
        return this;
    }


    @Override
    public String toString() {
        return "[Size W=" + width + ",H=" + height + "]";
    }
}
