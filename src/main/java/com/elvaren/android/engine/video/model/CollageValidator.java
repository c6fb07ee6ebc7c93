/*
 * Checks that every collage item's region lies on even coordinates inside canvasSize and has a
 * positive size, logging and returning false at the first failure. canvasSize and items must be
 * filled in before validate() is called, and an empty list passes.
 */
package com.elvaren.android.engine.video.model;

import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Collage 재생을 위한 영상 영역 유효성 검사 class
 */
public class CollageValidator {

    public Size canvasSize;
    public List<ImageItem> items;

    public boolean useMediaCodec;

    final String tag = CollageValidator.class.getSimpleName();

    public CollageValidator() {
        items = new ArrayList<ImageItem>();
    }

    /**
     * An edge may equal the canvas size, since only a value above it fails. Example with a
     * 1280x720 canvas: region (0,0,640,360) passes, a left of 3 fails the even check, and a right
     * of 1290 fails the width check.
     */
    public boolean validate() {
        //check region validate
        for (ImageItem item : items) {
            //check range error
            if (item.region.left % 2 != 0 || item.region.right % 2 != 0 ||
                    item.region.top % 2 != 0 || item.region.bottom % 2 != 0) {
                String msg = "collage LRTB must be x2:" + item.region.left + " " + item.region.right + " " + item.region.top + " " + item.region.bottom;
                Log.e(tag, msg);
                return false;
            }

            if (item.region.left < 0 || canvasSize.width < item.region.left) {
                String msg = "collage pos L error: L(" + item.region.left + ") < W(" + canvasSize.width + ")";
                Log.e(tag, msg);
                return false;
            }

            if (item.region.right < 0 || canvasSize.width < item.region.right) {
                String msg = "collage pos R error: R(" + item.region.right + ") < W(" + canvasSize.width + ")";
                Log.e(tag, msg);
                return false;
            }

            if (item.region.top < 0 || canvasSize.height < item.region.top) {
                String msg = "collage pos T error: T(" + item.region.top + ") < H(" + canvasSize.height + ")";
                Log.e(tag, msg);
                return false;
            }

            if (item.region.bottom < 0 || canvasSize.height < item.region.bottom) {
                String msg = "collage pos B error: B(" + item.region.bottom + ") < W(" + canvasSize.height + ")";
                Log.e(tag, msg);
                return false;
            }

            // Rect width() and height() are right minus left and bottom minus top, so an empty or
            // inverted region such as left 100, right 100 fails here even though each edge passed.
            if (item.region.width() <= 0 || item.region.height() <= 0) {
                String msg = "collage size error W:" + item.region.width() + " H:" + item.region.height();
                Log.e(tag, msg);
                return false;
            }

        }
        return true;
    }

}
