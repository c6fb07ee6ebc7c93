/*
 * Checks size arithmetic and frame-pool reuse in VideoRecorder. computeEncodeSize is expected to
 * choose the encode size from the level set by DeviceInfo.initLevel and the rotation.
 * computeCollageRects is expected to fill a canvas with equal cells in row-major order and to
 * rewrite the canvas it is given. A repeated initFromSurface with unchanged sizes should return
 * false and leave pooled frames in place.
 */
package com.elvaren.android.engine.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.elvaren.android.engine.video.model.FrameBufferPool;
import com.elvaren.android.engine.video.model.Rotation;
import com.elvaren.android.engine.video.model.Size;
import com.elvaren.android.engine.video.render.frame.RecordFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.gpu.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {

    @Test
    public void encodeSizeFollowsTheDeviceLevelWithTheLongSideFirstInPortrait() {
        DeviceInfo.initLevel(4096);
        assertEquals("[Size W=480,H=852]", VideoRecorder.computeEncodeSize(Rotation.CW_0, true).toString());
        assertEquals("[Size W=640,H=480]", VideoRecorder.computeEncodeSize(Rotation.CW_90, false).toString());
        DeviceInfo.initLevel(8192);
        assertEquals("[Size W=1280,H=720]", VideoRecorder.computeEncodeSize(Rotation.CW_270, true).toString());
    }

    @Test
    public void collageCellsAreEqualAlignedBlocksInRowMajorOrder() {
        Size canvas = new Size(720, 1280);
        Rect[] cells = VideoRecorder.computeCollageRects(canvas, 2, 1, 1f, Rotation.CW_0);
        assertArrayEquals(new Rect[]{new Rect(0, 0, 640, 640), new Rect(640, 0, 1280, 640)}, cells);
        // The canvas object is rewritten with the collage's size: two square cells of 640 side by
        // side make 1280 by 640, not the 720 by 1280 passed in.
        assertEquals("[Size W=1280,H=640]", canvas.toString());

        // a row-driven layout rounds the height up to 4 px (8 for a square canvas), the width to 8
        cells = VideoRecorder.computeCollageRects(new Size(480, 850), 1, 2, 0.75f, Rotation.CW_0);
        // Worked: 850 split into 2 rows is 425, rounded up to 428 as a multiple of 4; 428 × 0.75
        // is 321, rounded up to 328 as a multiple of 8.
        assertArrayEquals(new Rect[]{new Rect(0, 0, 328, 428), new Rect(0, 428, 328, 856)}, cells);
    }

    @Test
    public void aSecondSetupWithTheSameSizesKeepsThePoolsFrames() {
        VideoRecorder recorder = new VideoRecorder();
        assertTrue(recorder.initFromSurface(640, 480, 320, 240, null));
        RecordFrame frame = FrameBufferPool.getInstance().take();
        // The frame goes back to the pool, and after the second init returns false the same frame
        // comes out again, showing the pool was kept rather than rebuilt.
        FrameBufferPool.getInstance().giveBack(frame, true);

        assertFalse(recorder.initFromSurface(640, 480, 320, 240, null));
        assertSame(frame, FrameBufferPool.getInstance().take());
        // Releases the frames the first init set up.
        recorder.releaseFrames();
    }
}
