package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.filter.ui.AppState;
import app.filter.ui.panel.GuideFragment.GuideStep;
import app.config.BeautyFilterPresets;
import app.config.SaveImageManager;
import app.ui.PermissionHelper.PermissionState;
import app.ui.util.MemoryUtils;
import app.ui.util.log.DebugLog;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.gpulumera.ui.VerticalSeekBar;
import com.cysavan.android.gpulumera.ui.VideoShutterView;
import com.cysavan.android.gpulumera.util.Util;
import com.elvaren.android.engine.video.VideoRecorder;
import com.elvaren.android.engine.video.common.Rotation;
import com.elvaren.android.engine.video.model.Size;
import com.elvaren.android.engine.view.EngineView.CapturedImageListener;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import java.io.File;
import java.util.ArrayList;
import render.filter.FilterGroup;
import render.filter.IdentityFilter;
import render.state.AppFlags;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class ActivityCameraInternal extends CameraPreviewActivity implements SaveImageManager.SaveCallback, CapturedImageListener {
    /**
     * Set, together with the three bitmaps below, while a save waits for storage permission, and
     * cleared on the permission result.
     */
    private boolean permissionPending;
    private Bitmap pendingPreviewBitmap;
    private Bitmap pendingFilterBitmap;
    private Bitmap cachedBitmap;

    private BeautyFilterPresets cameraController;

    private ScaleRelativeLayout bottomContainer;

    private boolean fromImageCapture;

    protected ScaleRotateImageView modeButton;


    protected VideoShutterView videoShutterView;
    protected ScaleRotateImageView beautyButton;

    private TextView captureLabelView;
    private TextView flashLabelView;
    private LetterSpacingTextView bottomLabel;
    private TextView fxLabel;

    private ImageView overlayImage2;

    private ImageView beautyIcon;

    private ImageView albumButton;
    private ImageView filterButton;

    protected ScaleRelativeLayout bottomBar2;
    protected VerticalSeekBar exposureSeekbar;

    protected FilterCameraFragment cameraController2 = null;

    /**
     * Milliseconds, used for the save error toast.
     */
    private int errorToastDuration = 2000;

    private int jpegQuality = 0;


    private boolean isCaptureDone = false;
    private boolean isSaving;

    private int deviceOrientation;

    private AnimatorSet fadeInSet = new AnimatorSet().setDuration(300);
    private AnimatorSet fadeOutSet = new AnimatorSet().setDuration(300);

    private Interpolator overshootInterpolator = new OvershootInterpolator(1.7f);



    private boolean isBusy2 = false;

    /**
     * FIT_IN_OUTSIZE keeps the recorder size, MULTIPLE_OF_OUTSIZE multiplies it by the grid,
     * MIN_SIZE uses 360 by 480/640 per cell.
     */
    enum CollageSizeMode {
        FIT_IN_OUTSIZE,
        MULTIPLE_OF_OUTSIZE,
        MIN_SIZE
    }

    private class BitmapSet {
        public Bitmap original;
        public Bitmap processed;
        public Bitmap thumbnail;
        public boolean enabled = true;

        public BitmapSet(Bitmap original, Bitmap processed, Bitmap thumbnail) {
            this.original = original;
            this.processed = processed;
            this.thumbnail = thumbnail;
        }

    }

    /**
     * In 1:1 mode both bitmaps are center-cropped to a square; other ratios pass through resized
     * only. The padding comes from the filtered bitmap and is applied to the original too, so both
     * must have the same size. Example: 1080x1440 gives padding (1440-1080)/2=180, rows 180..1260
     * go into a 1080x1080 bitmap. With an odd difference the padding truncates, and the one extra
     * source pixel is scaled into the square. The returned set has no thumbnail and keeps the
     * input's enabled flag.
     */
    private BitmapSet cropBitmaps(BitmapSet bitmapSet) {
        Bitmap originalBitmap = resizeBitmap(bitmapSet.original);
        Bitmap filteredBitmap = resizeBitmap(bitmapSet.processed);

        if (picRatio == PicRatio.PIC_1X1) {
            if (filteredBitmap.getWidth() > filteredBitmap.getHeight()) {
                int padding = (int) ((filteredBitmap.getWidth() - filteredBitmap.getHeight()) / 2f);
                // The original may be absent or recycled; then only the filtered bitmap is
                // cropped.
                if (originalBitmap != null && !originalBitmap.isRecycled()) {
                    Bitmap bitmapNew = Bitmap.createBitmap(originalBitmap.getHeight(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmapNew);
                    Rect rect1 = new Rect(padding, 0, originalBitmap.getWidth() - padding, originalBitmap.getHeight());
                    Rect rect2 = new Rect(0, 0, bitmapNew.getWidth(), bitmapNew.getHeight());
                    canvas.drawBitmap(originalBitmap, rect1, rect2, null);
                    // Recycling must come after drawBitmap, since the canvas reads from this
                    // bitmap.
                    originalBitmap.recycle();
                    originalBitmap = bitmapNew;
                }

                Bitmap bitmapNew = Bitmap.createBitmap(filteredBitmap.getHeight(), filteredBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmapNew);
                Rect rect1 = new Rect(padding, 0, filteredBitmap.getWidth() - padding, filteredBitmap.getHeight());
                Rect rect2 = new Rect(0, 0, bitmapNew.getWidth(), bitmapNew.getHeight());
                canvas.drawBitmap(filteredBitmap, rect1, rect2, null);

                filteredBitmap.recycle();
                filteredBitmap = bitmapNew;
            } else {
                int padding = (int) ((filteredBitmap.getHeight() - filteredBitmap.getWidth()) / 2f);
                if (originalBitmap != null && !originalBitmap.isRecycled()) {
                    Bitmap bitmapNew = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getWidth(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmapNew);
                    Rect rect1 = new Rect(0, padding, originalBitmap.getWidth(), originalBitmap.getHeight() - padding);
                    Rect rect2 = new Rect(0, 0, bitmapNew.getWidth(), bitmapNew.getHeight());
                    canvas.drawBitmap(originalBitmap, rect1, rect2, null);
                    originalBitmap.recycle();
                    originalBitmap = bitmapNew;
                }

                Bitmap bitmapNew = Bitmap.createBitmap(filteredBitmap.getWidth(), filteredBitmap.getWidth(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmapNew);
                Rect rect1 = new Rect(0, padding, filteredBitmap.getWidth(), filteredBitmap.getHeight() - padding);
                Rect rect2 = new Rect(0, 0, bitmapNew.getWidth(), bitmapNew.getHeight());
                canvas.drawBitmap(filteredBitmap, rect1, rect2, null);

                filteredBitmap.recycle();
                filteredBitmap = bitmapNew;
            }
        }

        BitmapSet set = new BitmapSet(originalBitmap, filteredBitmap, null);
        set.enabled = bitmapSet.enabled;
        return set;
    }

    public void queueBitmapSave(Bitmap bitmapOriginal, Bitmap bitmapFiltered, Bitmap bitmapThumbnail, boolean isKang) {
        DebugLog.log("alex onBitmapThread " + (bitmapFiltered != null));
        // 11 is the request code of the storage permission
        if (checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11) != PermissionState.ALL_GRANTED) {
            permissionPending = true;
            DebugLog.log("sam permission file all not granted");
            cachedBitmap = bitmapOriginal;
            pendingFilterBitmap = bitmapFiltered;
            pendingPreviewBitmap = bitmapThumbnail;
            isCapturing = true;
            return;
        }

        c.b.e_2.a(new c.b.g<BitmapSet>() {
            @Override
            public void a(c.b.f<BitmapSet> e) {
                DebugLog.log("alex onBitmapThread create " + (Looper.getMainLooper().getThread() == Thread.currentThread()));

                // The captured frame is shown on the preview only when not skipped, a preview
                // exists, and isKang is false. The save below runs in every case.
                if (AppFlags.isSkipped == false && previewView != null && !isKang) {
                    boolean isSwappedSize = false;
                    boolean shouldFlip = false;
                    // Width and height are swapped only for an unflipped front camera held
                    // sideways (90 or 270).
                    if (cameraEngineView.getCamera().isFrontFacing() && !AppFlags.isFlipped && (deviceOrientation == 90 || deviceOrientation == 270)) {
                        isSwappedSize = true;
                    }

                    // Mirroring applies to the front camera when flip is on, or when it is held
                    // sideways whether or not flip is on.
                    if (cameraEngineView.getCamera().isFrontFacing() && (AppFlags.isFlipped || deviceOrientation == 90 || deviceOrientation == 270)) {
                        shouldFlip = true;
                    }

                    // The rotation is the device orientation plus a camera-side offset, taken mod
                    // 360 below. Back camera at 270 gives 270+90=360, so 0. Unflipped front camera
                    // at 90 gives 90+270=360, so 0, or 180 on a front flip model. The largest sum,
                    // 270+270+180=720, still ends in 0..359.
                    int rotation =  deviceOrientation;
                    if (cameraEngineView.getCamera().isFrontFacing()) {
                        if (!AppFlags.isFlipped) {
                            rotation = rotation + 270;
                        } else {
                            rotation = rotation + 90;
                        }

                        if (Util.isFrontCameraFlipModel()) {
                            rotation = rotation + 180;
                        }
                    } else {
                        rotation = rotation + 90;

                        if (Util.isBackCameraFlipModel()) {
                            rotation = rotation + 180;
                        }
                    }

                    rotation = rotation % 360;

                    DebugLog.log("\uc9c0\uc6b0 \ub85c\ud14c\uc774\uc158 " + shouldFlip + " " + isSwappedSize + " " + AppFlags.isFlipped + " " + lastCameraId + " " + deviceOrientation);

                    previewView.showCapturedBitmap(bitmapFiltered, handler, render.core.geometry.Rotation.fromDegrees(rotation), shouldFlip, isSwappedSize);
                }

                // The job completes only when saveBitmaps reported success.
                if (saveBitmaps(bitmapOriginal, bitmapFiltered, bitmapThumbnail, ActivityCameraInternal.this)) {
                    e.onComplete();
                } else {
                    e.a(null);
                }
            }
        }).b(c.b.r.a_2.b())
        .a(c.b.k.b.a_2.a())
        .a(jpegObserver);
    }

    private boolean saveBitmaps(Bitmap bitmapOriginal, Bitmap bitmapFiltered, Bitmap bitmapThumbnail, final SaveImageManager.SaveCallback callback) {
        if (!isBusy2) {
            enableOrientation(60);

        }

        final long time = System.currentTimeMillis();
        final String title = SaveImageManager.buildImageName(time);
        isCapturing = true;

        // Taken at capture time, so the save gets a clone instead of the live preview shader.
        FilterGroup shaderCopy = previewView.getShader().clone();

        try {
            // Normal saves go to the app folder as title.jpg. Image-capture requests write to the
            // requested uri with an empty file name.
            if (!fromImageCapture) {
                jpegQuality++;

                onVideoPathChanged(title);

                SaveImageManager
                        .initialize(this, handler)
                        .saveBitmap(
                                bitmapFiltered,
                                getContentResolver(),
                                title,
                                time,
                                (AppState.isLocationEnabled) ? AppState.lastLocation : null,
                                AppState.pictailDirPath,
                                title + ".jpg",
                                callback,
                                AppState.isFlashOn,
                                cameraEngineView.getCamera().isFrontFacing(),
                                false,
                                AppFlags.isFlipped,
                                shaderCopy,
                                cameraEngineView.getCamera().getOrientation(),
                                AppFlags.outputScale,
                                bitmapThumbnail,
                                bitmapOriginal,
                                fromImageCapture
                                );
            } else {
                SaveImageManager
                        .initialize(this, handler)
                        .saveBitmap(
                                bitmapFiltered,
                                getContentResolver(),
                                title,
                                time,
                                (AppState.isLocationEnabled) ? AppState.lastLocation : null,
                                AppState.lastCaptureUri.toString(),
                                "",
                                callback,
                                AppState.isFlashOn,
                                cameraEngineView.getCamera().isFrontFacing(),
                                false,
                                AppFlags.isFlipped,
                                shaderCopy,
                                cameraEngineView.getCamera().getOrientation(),
                                AppFlags.outputScale,
                                bitmapThumbnail,
                                bitmapOriginal,
                                fromImageCapture
                        );
            }

            return true;
        } catch (NullPointerException ex) {
            showToastMessage(getString(R.string.not_saved_filter_error), errorToastDuration, false);
            isCapturing = false; isCapturePending = false;
            return false;
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onUriBitmapSaved(final Uri uri, final Bitmap bitmap) {


        // Flags are cleared on the calling thread before onPictureSaved is posted. onPictureSaved
        // always runs on the main thread.
        isCapturing = false; isFilterPending = false; isCapturePending = false;
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPictureSaved(uri, bitmap);
                }
            });
        } else {
            onPictureSaved(uri, bitmap);
        }

        applyDefaultZoom();
    }


    @Override
    public void onUriFlagSaved(final Uri uri, final boolean callSaved) {
        DebugLog.log("onCallSaved uri : " + new File(uri.getPath()).length() + " hasPath : " + callSaved);

        // For image-capture requests the uri goes back as EXTRA_OUTPUT only when callSaved is
        // false.
        if (fromImageCapture) {
            if (callSaved) {
                setResult(RESULT_OK);
            } else {
                Intent intent = new Intent();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                setResult(RESULT_OK, intent);
            }
        }

        if (AppState.lastBitmap != null && !AppState.lastBitmap.isRecycled()) {
            AppState.lastBitmap.recycle();
        }
        MemoryUtils.freeMemory();
        // The activity always finishes here, whether or not it was started for image capture.
        finish();
    }



    @Override
    protected void onRotationApplied(int orientation, int desiredDegrees, int degreesToRotate, float rotation, boolean needVisibilityChange) {
        super.onRotationApplied(orientation, desiredDegrees, degreesToRotate, rotation, needVisibilityChange);

        if (previewView == null) return;

        if (needVisibilityChange) {

            DebugLog.log("result : " + orientation + " orientation : " + desiredDegrees + " second : " + degreesToRotate);

            albumButton.animate().setDuration(250L).rotation(rotation);
            if (this.flashLabelView != null) {
                // Labels show only at 0 or 180 degrees with the camera panel hidden, for example
                // 90 hides them. The tag keeps the upright flag.
                this.flashLabelView.setTag((rotation % 180 == 0));
                this.flashLabelView.animate().setDuration(250L).alpha((rotation % 180 == 0) && !isCameraPanelVisible() ? 1 : 0).start();
            }
            filterButton.animate().setDuration(250L).rotation(rotation);
            if (this.fxLabel != null) {
                this.fxLabel.setTag((rotation % 180 == 0));
                this.fxLabel.animate().setDuration(250L).alpha((rotation % 180 == 0) && !isCameraPanelVisible() ? 1 : 0).start();
            }

            beautyIcon.animate().setDuration(250L).rotation(rotation);
            if (this.bottomLabel != null) {
                this.bottomLabel.setTag((rotation % 180 == 0));
                this.bottomLabel.animate().setDuration(250L).alpha((rotation % 180 == 0) && !isCameraPanelVisible() ? 1 : 0).start();
            }

            modeButton.animate().setDuration(250L).rotation(rotation);
            beautyButton.animate().setDuration(250L).rotation(rotation).start();
            if (findViewById(R.id.ly_series) != null) {
                findViewById(R.id.ly_series).animate().setDuration(250L).rotation(rotation).start();
            }
            videoShutterView.animate().setDuration(250L).rotation(rotation).start();
            ratioButton.animate().setDuration(250L).rotation(rotation).start();
            switchCamButton.animate().setDuration(250L).rotation(rotation).start();
            cameraButton.animate().setDuration(250L).rotation(rotation).start();
            // The camera panel is rotated only while it is visible.
            if (isCameraPanelVisible()) {
                cameraController2.rotate((int) rotation, 250);
            }
        }
    }

    @Override
    public void onBitmapSaved(Bitmap bitmap) {

        try {
            // With no usable bitmap the preview is resumed and nothing is stored.
            if (bitmap == null || bitmap.isRecycled()) {
                previewView.resumePreview();
                return;
            }

            if (!hasWindowFocus) {
                isCaptureDone = true;
            }

            // In filter mode the capture flags stay set.
            if (!AppState.isFilterMode) {
                isCapturePending = false;
                isCapturing = false;
            }

            DebugLog.log("SAVED CAPTUREDPICTURE onCapturedFilteredBitmap " + isFilterPending + " " + (bitmap != null && !bitmap.isRecycled()));

            AppState.lastBitmap = bitmap;

            // For any quality but NORMAL the saved bitmap is shown again through an identity
            // filter.
            if (AppState.quality != AppState.Quality.NORMAL) {
                previewView.applyFilter(bitmap, null, new FilterGroup(new IdentityFilter()), render.core.geometry.Rotation.NORMAL, false, false);
            }

            MemoryUtils.freeMemory();
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.log("onCapturedFilteredBitmap error " + ex.getLocalizedMessage());
        }


    }




    @Override
    protected void onPermissionsResult(int requestCode, ArrayList<String> allPermissions, ArrayList<String> rejectedPermissions, boolean canAskAgain) {
        super.onPermissionsResult(requestCode, allPermissions, rejectedPermissions, canAskAgain);

        // Any result for request 11 drops the held bitmaps without saving them and clears the
        // capture flags so a new capture can start.
        if (requestCode == 11) {
            DebugLog.log("sam permission FILE cancel");
            permissionPending = false;
            cachedBitmap = null; pendingFilterBitmap = null; pendingPreviewBitmap = null;
            isCapturing = false; isCapturePending = false;

            if (!AppFlags.isSkipped && isFragmentVisible() && guideFragment.advanceStep()) {
                guideShown = false;
            }

            applyDefaultZoom();
        }
    }

    @Override
    protected void onGuideModeChanged(final GuideStep step) {
        switch (step) {
            case CAMERA_CHANGE_CAMERA:
                switchCamera();

                break;
            case CAMERA_SWITCH_FILTER:
                if (cameraController != null && guideFragment != null && guideFragment.getStep() != null) {
                    // STATE_SECOND loads the preview and STATE_FIRST the thumbnail. Other values
                    // do nothing.
                    if (guideFragment.getStep().getValue() == GuideStep.STATE_SECOND) {
                        cameraController.getPreview(true);
                    } else if (guideFragment.getStep().getValue() == GuideStep.STATE_FIRST) {
                        cameraController.getThumbnail(true);
                    }
                }

                break;
            case CAMERA_SHOW_FILTER:
                onClickView(bottomBar2);
                break;
        }
    }

    // Builds the output size and the output items of a video collage.
    com.elvaren.android.engine.video.model.CollageValidator buildCollageOutput(Rotation rotation, int collX, int collY, boolean setSquare, CollageSizeMode sizeMode) {
        com.elvaren.android.engine.video.model.CollageValidator result = new com.elvaren.android.engine.video.model.CollageValidator();

        result.canvasSize = VideoRecorder.getOutputSize(com.elvaren.android.engine.video.common.Rotation.CW_0, picRatio == PicRatio.PIC_FULL);
        float ratio = 1.0f;

        // Cell aspect is width over height: screen width over screen height plus status bar for
        // full, 0.75 for 4:3, 1 otherwise.
        if (picRatio == PicRatio.PIC_FULL) {
            ratio = (float) app.ui.fragment.DisplayConstants.screenSize.x / (app.ui.fragment.DisplayConstants.screenSize.y + AppState.statusBarHeight);
        } else if (picRatio == PicRatio.PIC_4X3) {
            ratio = (float) 3f / 4f;
        }

        boolean minDevice = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN;
        boolean largeCollage = collX + collY > 2;
        boolean need2Rotate = com.elvaren.android.engine.video.common.Rotation.isHorizontal(rotation);
        // Forced min-size mode overrides the caller's size mode and also keeps the small-device
        // branch below from running.
        if (com.elvaren.android.engine.video.model.RecordConfig.forceMinSizeMode) {
            DebugLog.warn("Coll:change collage mode to FIT_IN_OUTSIZE due to VideoGlobal.COLLAGE_FORCE_MIN_SIZE_MODE:true");
            sizeMode = CollageSizeMode.FIT_IN_OUTSIZE;
        }
        // The recorder size is taken at CW_0, so for a non-horizontal rotation width and height
        // are exchanged.
        if (!need2Rotate) {
            // swap width and height
            int width = result.canvasSize.width;
            result.canvasSize.width = result.canvasSize.height;
            result.canvasSize.height = width;
        }

        // Small cell height: 640 for full-screen ratio, 480 otherwise.
        int commonSmallOutHeight = picRatio == PicRatio.PIC_FULL? 640 : 480;
        // Only on SDK up to JELLY_BEAN with a grid where collX+collY>2 (2x1 counts, 1x1 does not)
        // is the canvas forced to 360 by 640/480, and only if forced-min mode is off.
        if (minDevice && largeCollage && !com.elvaren.android.engine.video.model.RecordConfig.forceMinSizeMode) { // small size
            DebugLog.warn("Coll:this is minDevice, change to small size");
            result.canvasSize = new Size(360, commonSmallOutHeight);
        } else {
            if (sizeMode == CollageSizeMode.MULTIPLE_OF_OUTSIZE) {
                int restrictLargeOutWidth = commonSmallOutHeight;
                // Caps the cell width at 480 while keeping its aspect. The threshold is 640 for
                // full ratio, 480 otherwise. Example: 720x1280 full becomes 480x853, and then a
                // 2x2 grid gives 960x1706.
                if (com.elvaren.android.engine.video.model.RecordConfig.restrictLargeSize && result.canvasSize.width > restrictLargeOutWidth && largeCollage) {
                    DebugLog.warn("Coll:restrict too large size due to irregular media player error");
                    float newRatio = (float) result.canvasSize.height / (float) result.canvasSize.width;

                    result.canvasSize.width = 480;
                    result.canvasSize.height = Math.round(result.canvasSize.width * newRatio);
                }

                result.canvasSize.width = result.canvasSize.width * collX;
                result.canvasSize.height = result.canvasSize.height * collY;
            } else if (sizeMode == CollageSizeMode.MIN_SIZE) {
                result.canvasSize.width = 360 * collX;
                result.canvasSize.height = commonSmallOutHeight * collY;
            }
        }

        Rect[] rects = VideoRecorder.getCollageRects(result.canvasSize, collX, collY, ratio, rotation);
        // A first cell 360 px wide or narrower always marks the result invalid. Otherwise validity
        // follows the media codec setting.
        boolean needFFmpeg = rects[0].width() <= 360;
        if (needFFmpeg) {
            DebugLog.info("forceUseFFmpeg = true");
            result.valid = false;
        } else {
            result.valid = com.elvaren.android.engine.video.model.RecordConfig.useMediaCodec;
        }

        // save to Movies
        if (com.elvaren.android.engine.video.model.RecordConfig.shouldSaveToMovies()) {
            final long time = System.currentTimeMillis();
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/Pictail");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            com.elvaren.android.engine.video.model.RecordConfig.outputPath = dir.getAbsolutePath() + "/" + SaveImageManager.buildImageName(time) + ".mp4";

            result.items.add(new com.elvaren.android.engine.video.model.ImageItem(com.elvaren.android.engine.video.model.RecordConfig.outputPath, null,
                    rects[0], rotation, setSquare));
        } else { // collage
            for (int i = 0; i < rects.length; i++) {
                result.items.add(new com.elvaren.android.engine.video.model.ImageItem(com.elvaren.android.engine.video.model.RecordConfig.outputDir + "/coll" + i + ".mp4",
                        com.elvaren.android.engine.video.model.RecordConfig.outputDir + "/coll" + i + ".pcm",
                        rects[i], rotation, setSquare));
            }
        }

        DebugLog.warn("Coll:outSize:" + result.canvasSize + " collX:" + collX + " collY:" + collY + " sizeMode:" + sizeMode + " mCollageSquare: USE_MEDIA_CODEC:" + com.elvaren.android.engine.video.model.RecordConfig.useMediaCodec);

        return result;
    }
}
