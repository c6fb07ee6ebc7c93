/*
 * Checks CollageValidator.validate on a 720 by 1280 canvas filled with cells built by the canvas
 * helper. Two cells that tile the canvas exactly pass. A cell starting at an odd x, reaching 2 px
 * past the right or bottom edge, or having zero width fails.
 */
package com.elvaren.android.engine.video.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollageValidatorTest {

    private static CollageValidator canvas(Rect... regions) {
        CollageValidator validator = new CollageValidator();
        validator.canvasSize = new Size(720, 1280);
        for (Rect region : regions) {
            // Every item gets the same name and path, so only the rectangle differs between cases.
            validator.items.add(new ImageItem("cell", "/sdcard/cell.mp4", region, Rotation.CW_0, false));
        }
        return validator;
    }

    @Test
    public void cellsInsideTheCanvasPass() {
        assertTrue(canvas(new Rect(0, 0, 720, 640), new Rect(0, 640, 720, 1280)).validate());
    }

    @Test
    public void oddEdgesOutOfBoundsAndEmptyCellsFail() {
        assertFalse(canvas(new Rect(1, 0, 720, 640)).validate());
        assertFalse(canvas(new Rect(0, 0, 722, 640)).validate());
        assertFalse(canvas(new Rect(0, 0, 720, 1282)).validate());
        assertFalse(canvas(new Rect(10, 0, 10, 640)).validate());
    }
}
