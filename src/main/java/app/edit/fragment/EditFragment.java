/*
 * Shows one captured photo, album photo or video on a GL texture view, with a bottom bar for
 * filter, delete and share, and an OK/cancel pair that grows in for filter and delete
 * confirmation. setImage and loadExternalImage decode the picture on an RxJava io thread into the
 * shared AppState.imageBitmap, and the result is handled on the main thread. The bitmap reaches
 * the GL view only once both the surface-changed handler message and the loaded result have
 * arrived, whichever comes last. The filter panel drives the view's shader through filterListener,
 * and OK bakes that shader into a new bitmap through SaveImageManager. Save results come back
 * through the SaveCallback methods and the handler, while back presses, gestures and button clicks
 * all pass through handleBackPressed and onViewClicked.
 */
package app.edit.fragment;

import app.ui.base.BaseActivity;
import app.ui.base.animation.effect.AnimationType;
import app.ui.base.animation.effect.AnimatorFactory;
import app.ui.fragment.DisplayConstants;
import app.display.DisplayHelper;
import app.ui.base.util.MemoryUtils;
import app.ui.base.util.MessageHandler;
import app.ui.base.util.ViewUtils;
import app.ui.base.util.DebugLog.Logger;
import app.config.BeautyFilterPresets;
import app.config.SaveImageManager;
import app.config.StorageUtils;
import app.filter.ui.AppState;
import app.filter.ui.BottomMenuStyle;
import app.filter.ui.FontLoader;
import app.filter.ui.panel.BaseFilterPanel;
import app.filter.ui.panel.GuideFragment;
import beauty.filter.FilterManager;
import sync.model.FilterVo;
import app.render.RenderConfig;
import app.gpu.Rotation;
import render.filter.FilterGroup;
import render.filter.IdentityFilter;
import com.cysavan.android.gpulumera.base.BaseTypefaceOwner;
import com.cysavan.android.gpulumera.camera.CameraPreviewActivity;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.gallery.AlbumActivity;
import com.cysavan.android.gpulumera.gallery.AlbumDetailFragment;
import com.cysavan.android.gpulumera.gallery.AlbumGridFragment;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.android.engine.view.ImageDisplay;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.ui.adapter.items.MediaItem;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the save callback of its own SaveImageManager. Much of its state lives in static
 * AppState fields (imageBitmap, imageUri, imagePath, isSaved, dateTaken), so any other screen that
 * reads or recycles those fields sees the same bitmap and flags.
 */
public class EditFragment extends BaseTypefaceOwner implements SaveImageManager.SaveCallback {
    private RelativeLayout confirmDeleteLayout;
    private LetterSpacingTextView confirmDeleteText;
    private RelativeLayout filterLayout;
    private LetterSpacingTextView filterExperienceText;
    /**
     * Set when share() has to save first. When the save finishes, the saved message or
     * onSaveResult calls shareImage and clears it, and onResume clears it as well.
     */
    private boolean pendingShare;
    /**
     * Holds a Uri passed to setImage before the view existed; onViewCreated replays it through
     * setImage.
     */
    private Uri pendingImageUri;
    /**
     * Read by handleBackPressed: while false, one back press only sets it to true and is consumed,
     * so the next press goes on. resetFlags sets it true for album use and false otherwise, and
     * saves set it true.
     */
    private boolean canExit;
    private DisposableObserver externalLoadTask;
    private ProgressBar progressBar;
    private DisposableObserver imageLoadTask;
    private SaveImageManager imageSaver;
    public FinishListener finishListener;
    /**
     * Set by the filter panel's ready callback, so isFilterVisible counts the panel as up even
     * before the fragment reports itself visible.
     */
    private boolean filterShown;
    protected BeautyFilterPresets filterController;
    private boolean guideShown;
    private Uri lastSavedUri;
    private boolean filterOpened;
    private boolean fromAlbum;
    /**
     * Set by the surface-changed handler case. Together with imageSet and imageReady it decides
     * whether a loaded bitmap is uploaded at once (setGpuImage, load observers) or later by that
     * handler case.
     */
    private boolean gpuSurfaceReady;
    /**
     * Keeps the same bitmap from being uploaded twice; hideImage and hideGpuImage clear it so the
     * next load uploads again.
     */
    private boolean imageSet;
    /**
     * Records a save result that arrived before viewCreated, together with pendingResultSuccess
     * and pendingResultUri; onViewsShown replays it through onSaveResult and clears it.
     */
    private boolean pendingResultSave;
    private boolean pendingResultSuccess;
    private Uri pendingResultUri;
    /**
     * Stored by setRotation and applied, cast to int, by showViews and setGpuImage without
     * animation.
     */
    private float rotation;
    private TextView toastView;
    private int mLayoutWidth;
    private boolean dirty;
    private boolean confirmDeleteVisible;
    private boolean deleted;
    private Animation fadeOutAnimation;
    private boolean viewInitialized;
    private boolean animating; // 애니메이션 진행 중을 알리는 플래그
    private boolean edited;
    private View rootView;
    private int[] bitmapSize;
    private RelativeLayout rootLayout;
    private int[] bitmapSize2;
    protected ImageDisplay gpuImageView;
    private boolean imageReady;
    private String navFunction;
    private View touchLayer;
    /**
     * Set once handleNavFunction sees a loaded, uploadable image, so later calls return at once;
     * close and discard reset it.
     */
    private boolean navHandled;
    private GestureDetector gestureDetector;
    private BottomMenuStyle scaleHelper;
    private RelativeLayout bottomLayout;
    private RelativeLayout bottomOxLayout;
    private boolean filterExited;
    private ScaleRelativeLayout cancelButtonLayout;
    private boolean fromCamera;
    private ScaleRelativeLayout okButtonLayout;
    private boolean fromVideo;
    private ScaleRotateImageView contentInfoButton;
    private PagerListener pagerListener;
    private ImageView okIcon;
    private ScaleRelativeLayout deleteButton;
    private boolean hasVideo;
    private ScaleRelativeLayout filterButton;
    private Uri videoUri;
    private ScaleRelativeLayout shareButton;
    private Runnable backAction;
    private LetterSpacingTextView deleteText;
    private LetterSpacingTextView filterText;
    private LetterSpacingTextView shareText;
    /**
     * Set by onShowPress while the unfiltered image is shown. The touch listener restores the
     * filter on ACTION_UP and clears it, and onSingleTapConfirmed ignores taps while it is set.
     */
    public boolean longPressingFlag = false;
    /**
     * Fallback minimum swipe length in pixels; initViews replaces it with the dp_swipe_distance
     * dimension.
     */
    private int swipeDistance = 120;
    private FilterLabelFragment filterFragment = null;
    private GuideFragment guideFragment = null;
    /**
     * True while prepareView has to wait for the view or for the fragment to be unhidden;
     * onViewCreated and onHiddenChanged replay it.
     */
    private boolean pendingShow = true;
    /**
     * Defaults to true. Many paths branch on it: saves, back handling, share return
     * (returnedFromShare is set to !editMode), and whether the nav function runs from the surface
     * handler.
     */
    private boolean editMode = true;
    /**
     * Read by onSaveResult. When true for album use, a successful save reloads the album and
     * rebuilds the detail list.
     */
    private boolean reloadAfterSave = false;
    private boolean firstUse = false;
    /**
     * 저장 또는 공유하기 앱을 열었다가 돌아왔음을 알리는 플래그
     */
    private boolean returnedFromShare = false;
    private boolean filterExperience = false;
    /**
     * Receives messages from SaveImageManager and from the GL view, both of which are given this
     * handler in initViews and setImageWithOptions. releaseViews sets it to null, so any code that
     * posts to it after the view is gone must check for null.
     */
    private MessageHandler messageHandler = new MessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 806: // 렌더러 초기화
                    if (editMode) {
                        onRenderInit();
                    }
                    break;
                // After a save the state is reset to saved and clean. For album use the GL image
                // is hidden, and a deferred share is started now that a file exists.
                case SaveImageManager.MSG_SAVED: // 이미지 저장 완료, msg.obj 는 촬영 시각
                    if (pagerListener != null) {
                        pagerListener.onUpdate();
                    }
                    if (getActivity() != null && getActivity() instanceof ActivityAlbum) {
                        ((ActivityAlbum) getActivity()).updateImageDate(((Long) msg.obj).longValue());
                    }
                    // Stores the Long capture time as a decimal string, for example 12345L becomes
                    // "12345".
                    AppState.dateTaken = "" + ((Long) msg.obj).longValue();
                    edited = false;
                    canExit = true;
                    AppState.isSaved = true;
                    dirty = false;
                    hideImage();
                    showToast(getString(R.string.saved), 700, true);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (pendingShare) {
                        shareImage();
                        pendingShare = false;
                    }
                    break;
                case 5859: // 서피스 변경
                    Logger.debug("gpuimage surface changed");
                    gpuSurfaceReady = true;
                    // Uploads here only if a load already finished (imageReady) and nothing is on
                    // the surface yet. Otherwise the load observer or setGpuImage uploads once the
                    // bitmap arrives.
                    if (gpuImageView != null && !imageSet && imageReady) {
                        Logger.debug("gpuimage set data " + (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()));
                        if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()) {
                            imageSet = true;
                            // The identity filter group shows the bitmap unfiltered. Non-album
                            // views fade in here, while album views stay at alpha 0 until
                            // showGpuImage.
                            gpuImageView.setImageWithOptions(AppState.imageBitmap, messageHandler, new FilterGroup(new IdentityFilter()), Rotation.NORMAL, false, false);
                            if (!fromAlbum) {
                                ((View) gpuImageView).setAlpha(1.0F);
                                ((View) gpuImageView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                            }
                        }
                        // Preview mode (editMode false) and first-use launches run the nav
                        // function as soon as the surface exists, without waiting for a click.
                        if (!editMode || firstUse) {
                            handleNavFunction();
                        }
                    }
                    break;
                case 5863: // 메모리 정리
                    MemoryUtils.clear();
                    break;
            }
        }
    };
    private boolean filterOpening = false;
    /**
     * The filter controller notifies this listener. A change only asks the GL view to redraw with
     * its current shader, while an applied filter updates the panel's label and installs the new
     * shader group.
     */
    private FilterManager.FilterListener filterListener = new FilterManager.FilterListener() {
        @Override
        public void onFilterChanged() {
            if (gpuImageView != null) {
                gpuImageView.requestRender();
            }
        }

        @Override
        public void onFilterApplied(FilterGroup group, FilterVo content, boolean applyNow) {
            if (filterFragment != null) {
                filterFragment.showLabel(content, applyNow);
            }
            applyShader(group, content, applyNow);
        }
    };
    private BitmapDrawable randomIcon = null;
    boolean exitingFilter = false;
    private boolean imageLoaded = false;

    /**
     * Creates the controller lazily from showFragment and registers filterListener; onDestroy and
     * close unregister it.
     */
    private void initFilterController() {
        filterController = BeautyFilterPresets.initialize(getContext());
        filterController.addFilterListener(filterListener);
    }

    /**
     * Reloads the current AppState.imageUri with no callback; used by prepareView for album
     * launches that carry a nav function.
     */
    private void reloadExternalImage() {
        loadExternalImage(null);
    }

    /**
     * Hides the spinner and, after 100 ms, makes the GL view visible; showGpuImage only acts for
     * album use.
     */
    private void onRenderInit() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (messageHandler != null) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGpuImage();
                }
            }, 100L);
        }
    }

    /**
     * 가이드, 필터 패널이 부착되어 있는 경우 clear
     */
    private void removeFragments() {
        // Both panels are dropped only if still attached, and the references are cleared so
        // isFilterVisible and isGuideVisible report false afterwards.
        if (filterFragment != null && !filterFragment.isDetached()) {
            filterFragment.removeFragment();
            filterFragment = null;
        }
        if (guideFragment != null && !guideFragment.isDetached()) {
            guideFragment.finish();
            guideFragment = null;
        }
    }

    /**
     * 이미지를 파일에 저장
     */
    private void saveImage() {
        // Writes AppState.imageBitmap as a new file through SaveImageManager. Completion arrives
        // asynchronously through onUriBitmapSaved and the saved handler message, not through a
        // return value.
        Logger.debug("saveImage start " + (AppState.imageBitmap != null && AppState.imageBitmap.isRecycled()));
        if (gpuImageView == null) {
            Logger.error("TAG", "!#!# saveImage() mGPUImageView is null");
            // Both early exits still report through onUriBitmapSaved with a null URI. The call is
            // posted, so it runs after this method returns and the normal completion path always
            // runs.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onUriBitmapSaved(null, AppState.imageBitmap);
                }
            });
            return;
        }

        if (AppState.imageBitmap == null || AppState.imageBitmap.isRecycled()) {
            Logger.error("TAG", "!#!# saveImage() C.imgBitmap is null");
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onUriBitmapSaved(null, AppState.imageBitmap);
                }
            });
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        long dateTaken = System.currentTimeMillis();
        String name = SaveImageManager.buildImageName(dateTaken);
        Logger.debug("datataken : " + dateTaken);
        String path;
        // Names with an image extension are kept and others get ".jpg", for example "IMG_1"
        // becomes "IMG_1.jpg". The same string is passed as both the file path and the file name.
        if (name == null || name.isEmpty() || name.endsWith(".png") || name.endsWith(".jpg")) {
            path = name;
        } else {
            path = name + ".jpg";
        }

        // The only difference between the two calls is whether AppState.extraData is attached to
        // the saved image.
        if (AppState.attachExtra) {
            imageSaver.saveImage(AppState.imageBitmap, getActivity().getContentResolver(), path,
                    dateTaken, AppState.extraData,
                    AppState.pictailDirPath, path, this);
        } else {
            imageSaver.saveImage(
                    AppState.imageBitmap, getActivity().getContentResolver(), path,
                    dateTaken, null,
                    AppState.pictailDirPath, path, this);
        }

        MemoryUtils.collect(null);
    }

    /**
     * Overwrites the existing image file through saveToPath instead of creating a new one. It
     * first resolves lastSavedUri from AppState.imagePath, so sharing works even when nothing is
     * written.
     */
    private void saveEditedImage() {
        if (AppState.imagePath != null) {
            lastSavedUri = findImageUri(AppState.imagePath);
        }
        // Camera edits outside the album skip the overwrite entirely; only the spinner is cleared.
        if (!fromAlbum && editMode) {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            return;
        }
        Logger.debug("start " + (AppState.imageBitmap != null && AppState.imageBitmap.isRecycled()));
        if (AppState.imageBitmap == null || AppState.imageBitmap.isRecycled()) {
            Logger.error("TAG", "!#!# C.imgBitmap is null");
            return;
        }

        long dateTaken = System.currentTimeMillis();

        Logger.debug("datataken : " + dateTaken);

        // In preview mode the target comes from AppState.capturedImage. Its path, name, new date
        // and MediaStore row id are copied into AppState before saving, so saveToPath and later
        // deletes see that file.
        if (!editMode) {
            File file = new File(AppState.capturedImage.getPath());
            AppState.imagePath = file.getPath();
            AppState.imageName = file.getName();
            AppState.dateTaken = String.valueOf(dateTaken);
            String path = Uri.parse(file.getPath()).getPath();
            // Looks up the MediaStore row whose _data column equals the file path; when no row
            // matches, imageId keeps its old value.
            Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    "_data = ?", new String[]{String.valueOf(path)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToNext();
                AppState.imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        imageSaver.saveToPath(getActivity(), dateTaken, AppState.imageBitmap, getActivity().getContentResolver(),
                AppState.attachExtra ? AppState.extraData : null, AppState.imagePath,
                AppState.imageName, AppState.dateTaken);
    }

    /**
     * Both branches save a new copy. Album and preview use also show the spinner, ask onSaveResult
     * to reload the album, and mark the image as saved at once.
     */
    private void saveForShare() {
        if (!fromAlbum && editMode) {
            requestSave();
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            reloadAfterSave = true;
            requestSave();
            edited = false;
            AppState.isSaved = true;
        }
    }

    /**
     * 공유하기 액션의 처리 과정
     */
    private void shareImage() {
        if (getActivity() == null) {
            return;
        }
        Logger.debug("robin : " + lastSavedUri);
        if (lastSavedUri == null) {
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        if (lastSavedUri.toString().contains("content://")) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, lastSavedUri);
        } else {
            Uri stream = toShareableUri(lastSavedUri);
            shareIntent.putExtra(Intent.EXTRA_STREAM, stream);
        }

        try {
            // Goes through the overridden startActivityForResult, so the host activity receives
            // request code 1001.
            startActivityForResult(shareIntent, 1001);
            // In preview mode onResume treats the return from the share app as a back press.
            returnedFromShare = !editMode;
        } catch (Exception e) {
            // If no app accepts the share intent, a market view intent is started instead under
            // the same request code.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=..."));
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * Shares videoUri only when setVideo supplied one and marked that video data is present.
     */
    private void shareVideo() {
        if (getActivity() == null || videoUri == null || !hasVideo) {
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);

        try {
            startActivityForResult(shareIntent, 1001);
            returnedFromShare = !editMode;
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=..."));
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * Makes the GL view fully visible only for album use, since camera use already faded it in
     * when the bitmap was uploaded.
     */
    private void showGpuImage() {
        if (fromAlbum && gpuImageView != null) {
            Logger.debug("gpuimage visible");
            ((View) gpuImageView).setVisibility(View.VISIBLE);
            ((View) gpuImageView).setAlpha(1.0F);
        }
    }

    /**
     * Bakes the current filter into the pixels. SaveImageManager renders AppState.imageBitmap with
     * a clone of the view's shader, so later shader changes do not affect the capture.
     */
    private void applyFilter() {
        if (gpuImageView == null) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        imageSaver.captureFiltered(AppState.imageBitmap, new SaveImageManager.CapturedBitmapCallback() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }

                // The unfiltered source is recycled before the filtered bitmap takes its place in
                // AppState, so only one full-size copy is kept.
                if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()) {
                    AppState.imageBitmap.recycle();
                }
                AppState.imageBitmap = bitmap;

                imageSaver.setSourceBitmap(bitmap);
                // Shows the baked result under the identity filter so the filter is not applied a
                // second time on screen.
                gpuImageView.setImageWithFilter(bitmap, new FilterGroup(new IdentityFilter()));
                MemoryUtils.collect(null);
                afterApply();
                // Passing true saves a new file through requestSave and asks onSaveResult to
                // reload the album.
                saveAfterApply(true);

                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, gpuImageView.getShader().clone());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launch arguments: isFromAlbum, navFunction, isFromCamera, isFromVideo, and isFirstUse,
        // which is read only when a nav function is given.
        if (getArguments() != null) {
            fromAlbum = getArguments().getBoolean("isFromAlbum", false);
            navFunction = getArguments().getString("navFunction", null);
            fromCamera = getArguments().getBoolean("isFromCamera", false);
            fromVideo = getArguments().getBoolean("isFromVideo", false);
            if (navFunction != null) {
                firstUse = getArguments().getBoolean("isFirstUse");
            }
        }
        resetFlags();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_edit_fragment, container, false);

        // mLayoutWidth is the full screen width from DisplayConstants, not the container width.
        scaleHelper = BottomMenuStyle.getInstance(getContext());
        mLayoutWidth = DisplayConstants.screenSize.x;

        initViews(view);
        initLayout();

        // The root stays invisible until showViews runs from prepareView.
        if (rootView != null) {
            rootView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        Logger.debug("");
        // Unregisters from the controller so it cannot call back into this fragment after
        // destruction.
        if (filterController != null) {
            filterController.removeFilterListener(filterListener);
            filterController.releaseStartCallback();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug("");
        // releaseViews clears messageHandler and gpuImageView, so handler posts and GL calls are
        // skipped or unavailable after this point.
        releaseViews();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.debug("");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug("" + hidden + " " + (AppState.imageBitmap != null) + " " + (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()));
        // On unhide the root is hidden again and then re-shown by prepareView. Album fragments
        // re-prepare on every unhide, others only if a show was deferred.
        if (!hidden) {
            if (rootView != null) {
                rootView.setVisibility(View.INVISIBLE);
            }
            if (pendingShow || fromAlbum) {
                prepareView();
                pendingShow = false;
            }
        } else {
            // Hiding fades the bottom bar out instead of removing it.
            fadeOutBottom();
        }
    }

    @Override
    public void onPause() {
        Logger.debug("");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("");
        // Coming back from a share started in preview mode acts like a back press and skips the
        // rest.
        if (returnedFromShare) {
            returnedFromShare = false;
            handleBackPressed();
            return;
        }
        if (pendingShare) {
            pendingShare = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("");
    }

    @Override
    public void onStop() {
        Logger.debug("");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug("testt 5 " + pendingShow);
        // Runs a prepareView that was requested before the view existed.
        if (pendingShow) {
            prepareView();
            pendingShow = false;
        }

        // A video opened outside the camera has no bitmap to wait for, so clicks are allowed at
        // once.
        if (!fromCamera && fromVideo) {
            imageReady = true;
        }

        // Replays the Uri from a setImage call made before the view existed; this time setImage
        // starts the load.
        if (pendingImageUri != null) {
            Logger.debug("mRequestPreLoadingUri setImage!!");
            setImage(pendingImageUri);
        }
        Logger.debug("testt 6");
    }

    /**
     * Routes results to the host activity, falling back to the fragment only when it is detached.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Runs the launch action from the navFunction argument. The action runs on every call until
     * navHandled is set, which only happens once a loaded image can be shown.
     */
    private void handleNavFunction() {
        if (navHandled) {
            return;
        }
        // Reads as (bitmap, view, loaded and ready) or (preview mode with the surface ready and
        // the image set).
        if (AppState.imageBitmap != null && gpuImageView != null && imageLoaded && imageReady
                || !editMode && gpuSurfaceReady && imageSet) {
            navHandled = true;
        }

        // 유입 기능별 처리
        if (navFunction != null) {
            // "filter" opens the filter panel as if the filter button had been clicked; the match
            // ignores case.
            if (navFunction.equalsIgnoreCase("filter")) {
                onClickRipple(filterButton);
            } else if (navFunction.equalsIgnoreCase("filter_experience")) {
                // Filter experience mode shows its banner and opens the panel. On first use it
                // also shows the guide, and it hides the info and OK buttons and centres cancel,
                // so cancel and back run backAction.
                filterExperience = true;

                if (filterExperienceText != null) {
                    filterExperienceText.setVisibility(View.VISIBLE);
                }
                onClickRipple(filterButton);
                if (firstUse) {
                    showFragment("frag_guide", false);
                }

                if (contentInfoButton != null) {
                    contentInfoButton.setVisibility(View.GONE);
                }

                if (okButtonLayout != null) {
                    okButtonLayout.setVisibility(View.GONE);
                }

                if (cancelButtonLayout != null) {
                    RelativeLayout.LayoutParams cancelParams = (RelativeLayout.LayoutParams) cancelButtonLayout.getLayoutParams();
                    cancelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    cancelButtonLayout.setLayoutParams(cancelParams);
                }
            }
        }
    }

    /**
     * Inside the album activity, deletion is handed to the activity. Otherwise lastSavedUri is
     * removed on a background thread, and in both cases the screen then goes back.
     */
    private void deleteImage() {
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).deleteCurrentItem();
            ((ActivityAlbum) getActivity()).refreshAlbum();
        } else {
            if (lastSavedUri == null) {
                Logger.debug("Error : Delete failed (mLastSavedUri is null");
                return;
            }
            // The delete runs off the main thread. If a file exists at the Uri path, the
            // MediaStore row matching that _data path is deleted; otherwise the Uri itself is
            // deleted. Failures are only logged.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (lastSavedUri == null) {
                        Logger.debug("Error : Delete failed (mLastSavedUri is null");
                        return;
                    }
                    try {
                        if (new File(lastSavedUri.getPath()).exists()) {
                            String[] selectionArgs = {lastSavedUri.getPath()};
                            getContext().getContentResolver()
                                    .delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?", selectionArgs);
                            getActivity().getContentResolver()
                                    .notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                        } else {
                            getActivity().getContentResolver().delete(lastSavedUri, null, null);
                            getActivity().getContentResolver().notifyChange(lastSavedUri, null);
                        }
                    } catch (Exception e) {
                        Logger.debug("Error : Delete failed " + e.getMessage());
                    }
                    // The shared bitmap is recycled on the worker thread after the delete,
                    // independent of the back navigation that has already started.
                    if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()) {
                        AppState.imageBitmap.recycle();
                        AppState.imageBitmap = null;
                    }
                }
            }).start();
        }
        // Marks the deletion for handleBackPressed, which then closes the fragment instead of
        // running the normal back steps.
        if (!fromAlbum) {
            deleted = true;
        }
        ((BaseActivity) getActivity()).onBackPressed();
    }

    /**
     * For camera results an existing AppState.imageUri is shared directly. With no Uri, an unsaved
     * image is saved first and shared on completion, and a saved one is shared from lastSavedUri.
     * Other sources share only a video.
     */
    private void share() {
        if (fromCamera) {
            if (!AppState.isSaved) {
                Uri uri = AppState.imageUri;
                if (uri != null) {
                    shareUri(uri);
                } else {
                    pendingShare = true;
                    saveForShare();
                }
            } else {
                Uri uri = AppState.imageUri;
                if (uri != null) {
                    shareUri(uri);
                } else {
                    shareImage();
                }
            }
        } else if (fromVideo) {
            shareVideo();
        }
    }

    /**
     * Tears down view-bound state: later handler and GL calls see null, and drawables under the
     * root are unbound.
     */
    private void releaseViews() {
        messageHandler = null;
        gpuImageView = null;
        ViewUtils.unbindDrawables(rootView);
        MemoryUtils.clear();
    }

    /**
     * Runs once per prepareView cycle, since resetFlags clears viewInitialized. It applies the
     * stored rotation, reveals the root and bar, and in edit mode finishes the show at once.
     */
    private void showViews() {
        if (viewInitialized) {
            return;
        }

        viewInitialized = true;

        if (gpuImageView != null) {
            setViewRotation((int) rotation, false);
        }

        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }

        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.VISIBLE);
        }

        if (editMode) {
            onViewsShown();
        }
    }

    /**
     * Completes a show: drops running animations, replays a save result deferred by
     * onUriBitmapSaved, and notifies finishListener.
     */
    private void onViewsShown() {
        if (rootView != null) {
            rootView.clearAnimation();
        }

        if (bottomLayout != null) {
            bottomLayout.clearAnimation();
        }

        // 뷰가 준비되기 전에 도착한 저장 결과를 처리
        if (pendingResultSave) {
            onSaveResult(pendingResultUri, pendingResultSuccess);
            pendingResultSave = false;
            pendingResultUri = null;
        }

        if (finishListener != null) {
            finishListener.onFinished();
        }

        animating = false;
    }

    /**
     * Camera use gives filter, delete and share a third of the screen width each, for example 1080
     * px gives 360 before scaling. Otherwise filter is hidden and delete and share get half each.
     */
    private void layoutBottomButtons() {
        if (fromCamera) {
            int deviderSize = (int) scaleHelper.scalePx(DisplayConstants.screenSize.x / 3.0F);
            DisplayHelper.setViewsWidth(deviderSize, filterButton, deleteButton, shareButton);
        } else {
            // 아이콘 하나를 제거함
            int deviderSize = (int) scaleHelper.scalePx(DisplayConstants.screenSize.x / 2.0F);
            filterButton.setVisibility(View.GONE);
            DisplayHelper.setViewsWidth(deviderSize, new View[]{deleteButton, shareButton});
        }
    }

    /**
     * Called on create and on every prepareView: album views may exit at once, while others need
     * one consumed back press first.
     */
    private void resetFlags() {
        pendingShare = false;
        viewInitialized = false;
        if (fromAlbum) {
            canExit = true;
        } else {
            canExit = false;
        }
        filterOpened = false;
    }

    private void initLayout() {
        if (bottomLayout != null) {
            bottomLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams bottomLayoutParams = bottomLayout.getLayoutParams();
            // The bottom bar takes heightPx minus DisplayConstants.density; bottomOxLayout gets
            // that density value as its own height, so the two split the area.
            bottomLayoutParams.height = DisplayConstants.heightPx - DisplayConstants.density;
            bottomLayout.setLayoutParams(bottomLayoutParams);
        }

        if (bottomOxLayout != null) {
            bottomOxLayout.getLayoutParams().height = DisplayConstants.density;
        }

        if (okButtonLayout != null) {
            okButtonLayout.getLayoutParams().width = DisplayConstants.screenSize.x / 2;
            okButtonLayout.setAlpha(0f);
            okButtonLayout.setVisibility(View.GONE);
        }

        if (confirmDeleteLayout != null) {
            ViewGroup.LayoutParams layoutParams = confirmDeleteLayout.getLayoutParams();
            layoutParams.height = DisplayConstants.heightPx - DisplayConstants.density;
            confirmDeleteLayout.setLayoutParams(layoutParams);
            // The confirm bar starts at the bottom edge, off the visible area, and
            // animateDeleteConfirm raises it. isFullScreen returns true here, so the margin is 0
            // unless a subclass overrides it.
            int variableMarginHeight = !isFullScreen() ? BottomMenuStyle.getInstance(getActivity()).dpToPxRounded(50.0F) : 0;
            confirmDeleteLayout.setY(DisplayConstants.screenSize.y - DisplayConstants.density - variableMarginHeight);
        }
    }

    /**
     * After a bake the image counts as edited and unsaved, and canExit goes false. The filter
     * flags are cleared so the next back press is not treated as a filter exit.
     */
    private void afterApply() {
        Logger.debug("robin after apply!!!!!! : " + filterExited + " / " + edited + " / " + dirty);
        edited = true;
        canExit = false;
        dirty = false;
        AppState.isSaved = false;

        if (isFilterVisible()) {
            if (isFilterVisible()) {
                filterShown = false;
            }
        } else if (filterExited) {
            filterExited = false;
        }
    }

    /**
     * Marks the image saved and hides the spinner.
     */
    private void finishSaving() {
        markSaved(true);
    }

    /**
     * 필터 모드의 종료 과정.
     */
    private void confirmFilter() {
        // With no panel up, OK saves a new file and goes back. With the panel up, the filter is
        // baked instead, provided the view has a shader to clone.
        if (!isFilterVisible()) {
            requestSave();

            if (getActivity() != null) {
                ((BaseActivity) getActivity()).onBackPressed();
            }
            return;
        }

        if (gpuImageView == null || gpuImageView.getShader() == null) {
            return;
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        applyFilter();

        // Dismissed right after the asynchronous bake starts; the capture already holds its own
        // shader clone.
        filterFragment.dismiss();
    }

    /**
     * Follows a filter exit from handleBackPressed. If nothing was baked, the pager is told to
     * update and the album GL image is dropped, so the album's own image shows again.
     */
    private void afterBack() {
        Logger.debug("robin back!!!!!! : " + filterExited + " / " + edited + " / " + dirty);
        if (isFilterVisible()) {
            if (!edited) {
                if (pagerListener != null) {
                    pagerListener.onUpdate();
                }
                hideGpuImage();
            }
            if (isFilterVisible()) {
                filterShown = false;
            }
            filterExited = false;
        } else if (edited) {
            if (filterExited) {
                filterExited = false;
            }
        } else if (fromAlbum && filterExited) {
            filterExited = false;
            if (pagerListener != null) {
                pagerListener.onUpdate();
            }
            hideGpuImage();
        }
    }

    private void checkImageSize() {
        if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled() && AppState.imageBitmap.getWidth() >= 200) {
            AppState.imageBitmap.getHeight();
        }
    }

    /**
     * Ensures MediaStore has a row for a saved file: an existing row matching the path is left as
     * it is, and otherwise a row is inserted when the file exists. Errors are printed and ignored.
     */
    private void registerToMediaStore(Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            File image = new File(uri.getPath());

            Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                    new String[]{image.getPath()}, null);

            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id);
            } else if (image.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.ImageColumns.DATA, image.getPath());
                getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android N on, file Uris are turned into FileProvider Uris under the
     * "<package>.provider" authority. SD card files are first copied to the cache because the
     * provider path is built under external storage.
     */
    private Uri toShareableUri(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String path = StorageUtils.getSdCardPath(getActivity());
            boolean dataFromSD = uri.toString().contains(path);

            Logger.debug("robin Nougat file share, is from Sd ? " + dataFromSD);
            if (dataFromSD) {
                // The copy keeps ".png" only for Uris ending in it; everything else is shared as
                // ".jpg".
                String ext = (uri.toString().endsWith(".png") ? ".png" : ".jpg");
                if (copyToCache(getActivity(), uri, ext)) {
                    File shareFile = new File(getActivity().getCacheDir(), "/sharedPicture" + ext);
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", shareFile);
                } else {
                    Logger.debug("robin fail to create file");
                }
            } else {
                String[] paths = uri.toString().split(Environment.getExternalStorageDirectory().toString());
                if (paths != null && paths.length > 0) {
                    File shareFile = new File(Environment.getExternalStorageDirectory(), paths[paths.length - 1]);
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", shareFile);
                } else {
                    Logger.debug("robin fail to make content uri");
                }
            }
            Logger.debug("robin converted uri : " + uri);
        }
        return uri;
    }

    /**
     * Shares any image Uri through toShareableUri, with the same preview-mode return handling and
     * market fallback as shareImage.
     */
    private void shareUri(Uri uri) {
        if (getActivity() == null) {
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, toShareableUri(uri));
        try {
            startActivityForResult(shareIntent, 1001);
            returnedFromShare = !editMode;
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=..."));
            startActivityForResult(intent, 1001);
        }
    }

    /**
     * With reload true a new file is written through requestSave; with false the current file is
     * overwritten through saveEditedImage. canExit goes true before either, so back is not
     * swallowed while saving.
     */
    private void saveAfterApply(boolean reload) {
        this.reloadAfterSave = reload;
        canExit = true;
        MemoryUtils.clear();
        if (reload) {
            requestSave();
        } else {
            saveEditedImage();
        }
        // In preview mode the spinner stays on until onUriBitmapSaved hides it; edit mode marks
        // the image saved at once.
        if (!editMode) {
            progressBar.setVisibility(View.VISIBLE);
            return;
        }
        finishSaving();
    }

    private void requestSave() {
        saveImage();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Album-only full reset: recycles the shared bitmap, clears the upload and load flags, and
     * empties the GL view so the next load uploads afresh.
     */
    public void hideGpuImage() {
        if (fromAlbum && gpuImageView != null) {
            Logger.debug("morgan gpuimage gone");
            if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()) {
                AppState.imageBitmap.recycle();
            }

            imageSet = false;
            imageLoaded = false;

            ((GLTextureBase) gpuImageView).resetImage();
            ((View) gpuImageView).setAlpha(0.0F);
        }
    }

    /**
     * Album-only soft hide: the GL view goes transparent and imageSet is cleared, but the bitmap
     * and GL content stay.
     */
    public void hideImage() {
        Logger.debug("robin hide?");
        if (fromAlbum) {
            if (gpuImageView != null) {
                imageSet = false;
                ((View) gpuImageView).setAlpha(0.0F);
            }
        }
    }

    /**
     * The listener sets animating for the duration of the fade, and handleBackPressed and
     * onViewClicked ignore input in edit mode while it is set. A new fade starts only when none is
     * running.
     */
    public void fadeOutBottom() {
        if (!animating) {
            if (fadeOutAnimation == null) {
                fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            }

            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (rootView != null) {
                        rootView.clearAnimation();
                    }

                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }

        if (bottomLayout != null && !animating && !animating) {
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.startAnimation(fadeOutAnimation);
        }
    }

    /**
     * True if the panel fragment reports itself visible or its ready callback has fired since it
     * was last hidden.
     */
    protected boolean isFilterVisible() {
        return filterFragment != null && (filterFragment.isVisible() || filterShown);
    }

    /**
     * @return 편집 가이드가 보이고 있는 상태인지를 알려줌.
     */
    protected boolean isGuideVisible() {
        return guideFragment != null && (guideFragment.isVisible() || guideShown);
    }

    public boolean isFilterOpened() {
        return filterOpened;
    }

    /**
     * @return 좌측 꼭대기 back 버튼을 눌렀을 때 혹은 하드웨어 Return Key 를 눌렀을 때
     * 이 프래그먼트에서 처리했는지를 알려줌
     */
    public boolean handleBackPressed() {
        // Checks run in priority order, and true means the press was consumed. Experience mode
        // always defers to backAction, and preview launches with a nav function finish the
        // activity.
        if (filterExperience && backAction != null) {
            backAction.run();
            return true;
        }
        if (!editMode && navFunction != null) {
            if (getActivity() != null) {
                getActivity().finish();
                return true;
            }
        }

        // After a delete the fragment closes and returns false so the caller continues its own
        // back handling.
        if (editMode && deleted) {
            removeFragments();
            close();
            deleted = false;
            return false;
        }

        // Back is swallowed while the spinner shows, which covers saves and loads.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
        }

        if (animating && editMode) {
            return true;
        }

        Logger.debug("morgan ");

        // An open guide takes one back press to advance, and the reference is then dropped.
        if (isGuideVisible()) {
            guideFragment.advanceStep();
            guideFragment = null;
            guideShown = false;
            return true;
        }

        boolean exitFilter = false;

        // 필터가 올라와 있을 때 편집의 백 버튼, 하드웨어 뒤로가기 버튼을 누를 때.
        if (isFilterVisible()) {
            // While the panel slides, the press is consumed and nothing changes.
            boolean handled = filterFragment.isAnimatingPanel();
            if (handled) {
                return handled;
            }

            Logger.debug("filter mode exit");

            exitingFilter = true;

            // Leaving the panel reverts the view to the identity shader, shows the bar and
            // dismisses the panel. afterBack then settles the flags and the method returns true.
            if (gpuImageView != null) {
                gpuImageView.setShader(new FilterGroup(new IdentityFilter()));
            }
            filterShown = false;

            bottomLayout.setVisibility(View.VISIBLE);
            filterFragment.dismiss();

            filterExited = true;
            exitFilter = true;
        } else {
            // A visible delete confirmation is closed first.
            if (confirmDeleteVisible) {
                animateDeleteConfirm(false);
                return true;
            }

            Logger.debug("morgan4 " + canExit);

            // The first press after resetFlags in non-album use only arms exit.
            if (!canExit) {
                canExit = true;
                return true;
            }

            // 편집이 종료된 상태일 때
            if (edited) {
                // Leaving an edited image returns to the pager and drops the GL image; it returns
                // false in preview mode so the caller goes on, and true in edit mode.
                Logger.debug("robin back to pager");
                if (pagerListener != null) {
                    pagerListener.onUpdate();
                }
                edited = false;
                filterExited = false;
                hideGpuImage();

                if (!editMode) {
                    return false;
                } else {
                    return true;
                }
            }

            // Preview mode without edits finishes the host activity.
            if (!editMode) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
                return true;
            }

            // In edit mode, leaving hides the UI, recycles and clears the shared bitmap, removes
            // both panels and discards the fragment state, then returns false.
            if (bottomLayout != null) {
                Logger.debug("morgan5 ");
                rootView.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);

                if (AppState.imageBitmap != null) {
                    if (!AppState.imageBitmap.isRecycled()) {
                        AppState.imageBitmap.recycle();
                    }
                    AppState.imageBitmap = null;
                }

                hideGpuImage();
                removeFragments();
                discard();
            }
        }

        // Only a filter exit reaches here with handling still to do; every other path that gets
        // here returns false.
        if (exitFilter) {
            afterBack();
            return true;
        } else {
            return false;
        }
    }

    protected void hideRootView() {
        rootView.setVisibility(View.INVISIBLE);
    }

    public void releaseGpuImage() {
        if (gpuImageView != null) {
            Logger.debug("morgan gpuimage releaseGPUImage");
            gpuImageView.release();
        }
    }

    /**
     * Defers until the view exists and the fragment is not hidden, then resets the flags and runs
     * showViews. Album launches with a nav function also reload the image first.
     */
    public void prepareView() {
        if (!viewCreated) {
            pendingShow = true;
            return;
        }

        if (isHidden()) {
            pendingShow = true;
            return;
        }

        resetFlags();

        Logger.debug("mLayoutWidth : mLayoutWidth : " + mLayoutWidth + " " + (AppState.imageBitmap != null) + " " + (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()));

        if (fromAlbum && navFunction != null) {
            reloadExternalImage();
        }
        showViews();
    }

    /**
     * Binds views and wires listeners. It returns early without an activity, and every view used
     * later is looked up here, so the rest of the class assumes this ran.
     */
    private void initViews(View view) {
        if (getActivity() == null) {
            Logger.debug("start get acitivity is null");
            return;
        }
        Logger.debug("start");
        // The saver posts its saved and memory messages to messageHandler.
        imageSaver = new SaveImageManager(getActivity(), messageHandler);
        rootView = view.findViewById(R.id.ly_root);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_save);
        progressBar.setVisibility(View.GONE);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.ly_root);
        // Kept visible but transparent, so its GL surface is created and reports to the handler
        // before any image is shown.
        gpuImageView = (GLTextureBase) rootView.findViewById(R.id.surfaceView);
        ((View) gpuImageView).setVisibility(View.VISIBLE);
        ((View) gpuImageView).setAlpha(0f);
        ((GLTextureBase) gpuImageView).setHandler(messageHandler);
        touchLayer = rootView.findViewById(R.id.layout_touch);
        // Feeds touches to gestureDetector unless the spinner is up. On ACTION_UP after a long
        // press it restores the filter through switchFilter(false, false), and any exception makes
        // the event count as unhandled.
        touchLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    return false;
                }
                try {
                    boolean reval = gestureDetector.onTouchEvent(motionEvent);
                    Logger.debug("reval " + reval + " " + motionEvent.getAction());

                    if (fromAlbum) {
                        // 롱 프레스로 원본을 보여준 이후 손을 떼면 필터를 되돌림
                        if (longPressingFlag && motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                            if (filterController != null) {
                                filterController.switchFilter(false, false);
                            }
                            longPressingFlag = false;
                        }

                        // When the album image is fully shown the touch is always consumed;
                        // otherwise the detector's result is returned.
                        if (gpuImageView != null && ((View) gpuImageView).getAlpha() == 1.0F
                                && ((View) gpuImageView).getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        return reval;
                    } else {
                        // Outside the album every touch is consumed.
                        if (longPressingFlag && motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                            if (filterController != null) {
                                filterController.switchFilter(false, false);
                            }
                            longPressingFlag = false;
                        }

                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
        });

        gestureDetector = new GestureDetector(getActivity(), new GestureListener());
        // Converts the swipe threshold from a dimension resource to pixels for onFling.
        swipeDistance = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);
        bottomLayout = (RelativeLayout) rootView.findViewById(R.id.layout_bottom);

        contentInfoButton = (ScaleRotateImageView) rootView.findViewById(R.id.btn_content_info);
        contentInfoButton.setOnClickListener(this);

        bottomOxLayout = (RelativeLayout) rootView.findViewById(R.id.layout_bottom_ox);
        cancelButtonLayout = (ScaleRelativeLayout) bottomOxLayout.findViewById(R.id.btn_edit_cancel);
        okButtonLayout = (ScaleRelativeLayout) bottomOxLayout.findViewById(R.id.btn_edit_ok);
        okIcon = (ImageView) okButtonLayout.findViewById(R.id.iv_edit_ok);

        cancelButtonLayout.setOnClickListener(this);
        okButtonLayout.setOnClickListener(this);

        randomIcon = (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.pic_icon_random);
        randomIcon.setGravity(Gravity.CENTER);

        filterButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_filter);
        filterButton.setOnClickListener(this);
        deleteButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_delete);
        deleteButton.setOnClickListener(this);
        shareButton = (ScaleRelativeLayout) bottomLayout.findViewById(R.id.btn_edit_share);
        shareButton.setOnClickListener(this);

        filterText = (LetterSpacingTextView) filterButton.findViewById(R.id.ro_edit_filter);
        deleteText = (LetterSpacingTextView) deleteButton.findViewById(R.id.ro_edit_delete);
        shareText = (LetterSpacingTextView) shareButton.findViewById(R.id.ro_edit_share);

        confirmDeleteLayout = (RelativeLayout) rootView.findViewById(R.id.layout_confirm_delete);
        confirmDeleteText = (LetterSpacingTextView) confirmDeleteLayout.findViewById(R.id.tv_edit_delete_check);
        scaleHelper.applyTypeface(FontLoader.defaultFont, R.dimen.di_12, new TextView[]{confirmDeleteText});

        filterLayout = (RelativeLayout) rootView.findViewById(R.id.ly_edit_filter_fragment);

        filterExperienceText = (LetterSpacingTextView) rootView.findViewById(R.id.tv_filter_experience);
        scaleHelper.applyTypeface(FontLoader.defaultFont, R.dimen.di_11, new TextView[]{filterExperienceText});

        layoutBottomButtons();

        toastView = (TextView) view.findViewById(R.id.tv_edit_toast);
        scaleHelper.styleText(toastView);

        scaleHelper.applyTypeface(FontLoader.defaultFont, R.dimen.bottom_menu_default_font_size,
                new TextView[]{deleteText, filterText, shareText});

        // On screens scaled below 1 the icon-to-text padding is set from a dimension resource.
        if (scaleHelper.getScaleRatio() < 1) {
            deleteText.setCompoundDrawablePadding((int) scaleHelper.dimenToPx(R.dimen.bottom_btn_drawable_padding));
            filterText.setCompoundDrawablePadding((int) scaleHelper.dimenToPx(R.dimen.bottom_btn_drawable_padding));
            shareText.setCompoundDrawablePadding((int) scaleHelper.dimenToPx(R.dimen.bottom_btn_drawable_padding));
        }
    }

    /**
     * Copies the source file to cache/sharedPicture plus the extension, deleting any older copy
     * first. It returns false if reading or writing throws or if closing fails.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private boolean copyToCache(Context ctx, @NonNull Uri src, @NonNull String ext) {
        String srcPath = src.getPath();
        String destPath = ctx.getCacheDir() + "/sharedPicture" + ext;
        File exist = new File(ctx.getCacheDir(), "sharedPicture" + ext);
        if (exist.exists()) {
            Logger.debug("robin delete old shared file");
            exist.delete();
        }

        BufferedInputStream fis = null;
        BufferedOutputStream bos = null;
        boolean copied = true;
        try {
            fis = new BufferedInputStream(new FileInputStream(srcPath));
            bos = new BufferedOutputStream(new FileOutputStream(destPath, false));
            // Copies in 1 KB chunks until read returns -1.
            byte[] buf = new byte[1024];
            int count = fis.read(buf);
            while (count != -1) {
                bos.write(buf, 0, count);
                count = fis.read(buf);
            }
        } catch (Throwable t) {
            // 복사 실패 시에도 스트림은 아래에서 닫는다
            copied = false;
        }
        // Streams are closed here whether or not the copy failed.
        try {
            if (fis != null) {
                fis.close();
            }
            if (bos != null) {
                bos.close();
            }
        } catch (IOException e) {
            return false;
        }
        return copied;
    }

    /**
     * Handles a finished non-album load: the image counts as saved and exitable, its Uri becomes
     * the share target, it is uploaded, and its first size is recorded.
     */
    private void onImageLoaded(Uri uri) {
        lastSavedUri = uri;
        canExit = true;
        AppState.isSaved = true;
        pendingShare = false;
        imageLoaded = true;
        imageReady = true;
        setGpuImage(AppState.imageBitmap);
        if (bitmapSize == null) {
            if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()) {
                bitmapSize = new int[2];
                bitmapSize[0] = AppState.imageBitmap.getWidth();
                bitmapSize[1] = AppState.imageBitmap.getHeight();
            }
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
        MemoryUtils.clear();
    }

    /**
     * Like close but keeps the filter listener and hides rather than removes the fragment.
     */
    public void discard() {
        navHandled = false;
        edited = false;
        AppState.isSaved = false;
        finishListener = null;
        hideFragment();
    }

    /**
     * Uploads at once only if the surface is ready and nothing is set; otherwise the surface
     * handler uploads it. An invalid bitmap closes the fragment.
     */
    private void setGpuImage(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            if (gpuSurfaceReady && !imageSet) {
                Logger.debug("gpuimage set data imme");
                if (gpuImageView != null) {
                    imageSet = true;
                    gpuImageView.setImageWithOptions(bitmap, messageHandler, new FilterGroup(new IdentityFilter()), Rotation.NORMAL, false, false);
                    if (!fromAlbum) {
                        ((View) gpuImageView).setAlpha(1.0F);
                        ((View) gpuImageView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                    }
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            // Rotation and the nav function run whether or not the upload happened now.
            setViewRotation((int) rotation, false);
            if (!editMode) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            handleNavFunction();
            return;
        }
        close();
    }

    /**
     * Reports the outcome of a new-file save. Failure shows an error toast. Success records the
     * Uri, and for album use it may reload the album, frees the shared bitmap and hides the GL
     * image, then starts any deferred share.
     */
    private void onSaveResult(Uri savedUri, boolean success) {
        Logger.debug("result bitmap : " + success);

        if (pagerListener != null) {
            pagerListener.onUpdate();
        }
        if (!success) {
            if (getActivity() != null) {
                showToast(getString(R.string.not_saved_error), 700, false);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            showToast(getString(R.string.saved), 700, true);
            AppState.isSaved = true;
            if (savedUri != null) {
                lastSavedUri = savedUri;
            }
            canExit = true;

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (fromAlbum) {
                // The reload rebuilds the detail pager from the grid's items, drops unavailable
                // entries through filterItems and moves to the first item.
                if (reloadAfterSave) {
                    ((ActivityAlbum) getActivity()).reloadAlbum(new AlbumActivity.AlbumLoadCallback() {
                        @Override
                        public void onLoaded() {
                            if (getActivity() == null) {
                                return;
                            }
                            if (getActivity().getSupportFragmentManager() == null) {
                                return;
                            }

                            AlbumGridFragment gridFragment =
                                    (AlbumGridFragment) getActivity().getSupportFragmentManager()
                                            .findFragmentByTag("frag_grid_album");

                            if (gridFragment != null) {
                                gridFragment.reload();
                                List<MediaItem> list = gridFragment.getItems();
                                ArrayList<MediaItem> core = new ArrayList<>(list);
                                filterItems(core);
                                AlbumDetailFragment albumDetailFragment =
                                        (AlbumDetailFragment) getActivity().getSupportFragmentManager()
                                                .findFragmentByTag("frag_album_detail");
                                if (albumDetailFragment != null) {
                                    albumDetailFragment.setItems(core);
                                    albumDetailFragment.notifyChanged();
                                    albumDetailFragment.moveTo(0);
                                }
                            }
                        }
                    });
                }

                edited = false;
                if (AppState.imageBitmap != null) {
                    if (!AppState.imageBitmap.isRecycled()) {
                        AppState.imageBitmap.recycle();
                    }
                    AppState.imageBitmap = null;
                }
                hideImage();
            }

            // The share runs only after lastSavedUri holds the new file.
            if (pendingShare) {
                shareImage();
                pendingShare = false;
            }
        }
    }

    /**
     * Grows the cancel button from its current width to half the screen to reveal OK, or to the
     * full screen to hide it, over 250 ms. Clicks are disabled while it runs, and experience mode
     * skips it.
     */
    private void animateOkButton(final boolean isShown) {
        if (filterExperience) {
            return;
        }

        if (cancelButtonLayout != null) {
            ValueAnimator animator;
            if (isShown) {
                animator = ValueAnimator.ofFloat(cancelButtonLayout.getWidth(), DisplayConstants.screenSize.x / 2);
            } else {
                animator = ValueAnimator.ofFloat(cancelButtonLayout.getWidth(), DisplayConstants.screenSize.x);
            }
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    if (cancelButtonLayout != null) {
                        RelativeLayout.LayoutParams cancelParams = (RelativeLayout.LayoutParams) cancelButtonLayout.getLayoutParams();
                        cancelParams.width = (int) value;
                        cancelButtonLayout.setLayoutParams(cancelParams);
                    }

                    if (okButtonLayout != null) {
                        int screenWidth = DisplayConstants.screenSize.x;
                        // OK's alpha follows the cancel width: on a 1080 px screen, width 540
                        // gives 1, width 810 gives 0.5 and width 1080 gives 0.
                        float alpha = (screenWidth - value) / (screenWidth / 2);
                        okButtonLayout.setAlpha(alpha);
                    }
                }
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    setClickEnabled(true);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    setClickEnabled(true);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // The shared OK button shows the save icon here; animateDeleteConfirm swaps in
                    // the confirm icon.
                    if (okButtonLayout != null) {
                        if (okIcon != null) {
                            okIcon.setImageResource(R.drawable.edit_btn_save);
                        }

                        if (isShown) {
                            okButtonLayout.setVisibility(View.VISIBLE);
                        } else {
                            okButtonLayout.setVisibility(View.GONE);
                        }
                    }
                    setClickEnabled(false);
                }
            });
            animator.setDuration(250L);
            animator.start();
        }
    }

    /**
     * Callback for saveImage. It registers the file with MediaStore and hides the spinner, then
     * either reports the result or, in preview and nav launches without a pending share, goes
     * back.
     */
    @Override
    public void onUriBitmapSaved(Uri savedUri, Bitmap savedBitmap) {
        if (savedUri != null) {
            registerToMediaStore(savedUri);
        }
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        // Reads as (edit mode without a nav function) or a pending share.
        if (editMode && navFunction == null || pendingShare) {
            boolean success = savedBitmap != null && !savedBitmap.isRecycled();
            // Before the view exists the result is stored for onViewsShown.
            if (!viewCreated) {
                // 뷰가 준비되면 onViewsShown 에서 처리
                pendingResultSave = true;
                pendingResultSuccess = success;
                pendingResultUri = savedUri;
                return;
            }

            onSaveResult(savedUri, success);
            return;
        }
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).onBackPressed();
        }
    }

    /**
     * Shows or hides the delete confirmation by reusing the cancel/OK width animation and raising
     * or lowering the confirm bar. confirmDeleteVisible is set only when the animation ends or is
     * cancelled.
     */
    private void animateDeleteConfirm(final boolean isShown) {
        if (cancelButtonLayout != null) {
            ValueAnimator animator;
            if (isShown) {
                animator = ValueAnimator.ofFloat(cancelButtonLayout.getWidth(), DisplayConstants.screenSize.x / 2);
            } else {
                animator = ValueAnimator.ofFloat(cancelButtonLayout.getWidth(), DisplayConstants.screenSize.x);
            }

            // Matches the margin used by initLayout, so the bar moves relative to its resting y.
            final int variableMarginHeight = !isFullScreen() ? BottomMenuStyle.getInstance(getActivity()).dpToPxRounded(50.0F) : 0;

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (Float) animation.getAnimatedValue();
                    if (cancelButtonLayout != null) {
                        RelativeLayout.LayoutParams cancelParams = (RelativeLayout.LayoutParams) cancelButtonLayout.getLayoutParams();
                        cancelParams.width = (int) value;
                        cancelButtonLayout.setLayoutParams(cancelParams);
                    }

                    if (okButtonLayout != null) {
                        int screenWidth = DisplayConstants.screenSize.x;
                        float alpha = (screenWidth - value) / (screenWidth / 2);
                        okButtonLayout.setAlpha(alpha);
                    }

                    if (confirmDeleteLayout != null) {
                        int screenWidth = DisplayConstants.screenSize.x;
                        // The confirm bar rises by the same 0 to 1 fraction as the OK alpha, times
                        // the bottom area height. With heightPx 400 and density
                        // 150 it ends 250 px above its resting y, which initLayout set.
                        float variableTransition = (screenWidth - value) / (screenWidth / 2)
                                * (DisplayConstants.heightPx - DisplayConstants.density);
                        confirmDeleteLayout.setY(DisplayConstants.screenSize.y - DisplayConstants.density
                                - variableMarginHeight - variableTransition);
                    }
                }
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    if (isShown) {
                        confirmDeleteVisible = true;
                    } else {
                        if (confirmDeleteLayout != null) {
                            confirmDeleteLayout.setVisibility(View.GONE);
                        }
                        confirmDeleteVisible = false;
                    }
                    confirmDeleteVisible = isShown;
                    setClickEnabled(true);
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (isShown) {
                        confirmDeleteVisible = true;
                    } else {
                        if (confirmDeleteLayout != null) {
                            confirmDeleteLayout.setVisibility(View.GONE);
                        }
                        confirmDeleteVisible = false;
                    }
                    confirmDeleteVisible = isShown;
                    setClickEnabled(true);
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (okButtonLayout != null) {
                        if (okIcon != null) {
                            // The OK button now means confirm delete; onViewClicked checks
                            // confirmDeleteVisible before treating OK as filter confirm.
                            okIcon.setImageResource(R.drawable.album_btn_ok);
                        }

                        if (isShown) {
                            okButtonLayout.setVisibility(View.VISIBLE);
                        } else {
                            okButtonLayout.setVisibility(View.GONE);
                        }
                    }

                    if (confirmDeleteLayout != null && isShown) {
                        confirmDeleteLayout.setVisibility(View.VISIBLE);
                    }
                    setClickEnabled(false);
                }
            });
            animator.setDuration(250L);
            animator.start();
        }
    }

    /**
     * Callback for saves that end the flow: it frees the shared bitmap and finishes the host
     * activity.
     */
    @Override
    public void onUriFlagSaved(Uri uri, boolean hasPath) {
        Logger.debug("robin");
        Logger.debug("onCallSaved uri : " + new File(uri.getPath()).length() + " hasPath : " + hasPath);
        if (getActivity() == null) {
            return;
        }
        if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()) {
            AppState.imageBitmap.recycle();
        }
        MemoryUtils.clear();
        getActivity().finish();
    }

    /**
     * Clears the edit flags and marks AppState saved; the spinner is hidden only when asked.
     */
    private void markSaved(boolean hideProgress) {
        edited = false;
        canExit = true;
        dirty = false;
        AppState.isSaved = true;
        if (filterExited) {
            filterExited = false;
        }
        if (progressBar != null && hideProgress) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the latest saved Uri as the share and delete target.
     */
    @Override
    public void onUriSaved(Uri uri) {
        lastSavedUri = uri;
    }

    /**
     * Click entry point for every bottom-bar button. Input is ignored while the spinner shows,
     * during edit-mode animation, and in edit mode until an image is ready (first use is exempt).
     * An open guide is advanced first.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onViewClicked(View view) {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        if (animating && editMode) {
            return;
        }
        if (isGuideVisible()) {
            guideFragment.advanceStep();
            guideFragment = null;
            guideShown = false;
        }
        if (!imageReady && editMode && !firstUse) {
            Logger.debug("robin : " + !imageReady + " / " + editMode + " / " + !firstUse);
            return;
        }
        switch (view.getId()) {
            case R.id.btn_content_info:
                if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                    Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                    if (fragment != null && fragment instanceof AlbumDetailFragment) {
                        ((AlbumDetailFragment) fragment).showContentInfo();
                    }
                }
                break;
            // Cancel follows the same priorities as handleBackPressed: backAction in experience
            // mode, activity finish for preview launches with a nav function, otherwise the
            // activity's back.
            case R.id.btn_edit_cancel:
                if (filterExperience && backAction != null) {
                    backAction.run();
                    break;
                }
                if (!editMode && navFunction != null && getActivity() != null) {
                    getActivity().finish();
                    return;
                }
                if (getActivity() != null) {
                    ((BaseActivity) getActivity()).onBackPressed();
                }
                break;
            // Delete toggles the confirmation; the real delete happens on OK.
            case R.id.btn_edit_delete:
                if (confirmDeleteVisible) {
                    animateDeleteConfirm(false);
                    break;
                }
                animateDeleteConfirm(true);
                break;
            case R.id.btn_edit_filter:
                if (gpuImageView == null) {
                    return;
                }
                if (!isFilterVisible()) {
                    if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    // With a usable bitmap in memory the panel opens at once; otherwise the album
                    // image is reloaded and the panel opens from the callback.
                    if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()) {
                        showGpuImage();
                        showFragment("frag_filter", false);
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                        break;
                    }
                    loadExternalImage(new ImageCallback() {
                        @Override
                        public void onLoaded() {
                            showFragment("frag_filter", false);
                            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailed() {
                            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                break;
            // OK deletes while the confirmation shows and bakes the filter while the panel is up;
            // otherwise it does nothing.
            case R.id.btn_edit_ok:
                if (confirmDeleteVisible) {
                    deleteImage();
                    break;
                }
                if (isFilterVisible()) {
                    if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()) {
                        confirmFilter();
                        break;
                    }
                    return;
                }
                break;
            case R.id.btn_edit_share:
                share();
                break;
            default:
                break;
        }
    }

    /**
     * Resets the edit state, detaches from the filter controller and removes this fragment.
     */
    public void close() {
        navHandled = false;
        edited = false;
        AppState.isSaved = false;
        finishListener = null;
        if (filterController != null) {
            filterController.removeFilterListener(filterListener);
        }
        removeFragment();
    }

    private Uri findImageUri(String path) {
        if (path != null) {
            try {
                File file = new File(path);
                Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                        new String[]{file.getPath()}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    cursor.close();
                    return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id);
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (file.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
                    return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Shrinks bitmaps whose width or height exceeds the maximum texture size, or 3000 when that is
     * 0. The longer-than-limit side is scaled to 0.703125 of the limit, then each side is made
     * even. The input is recycled when resized.
     */
    private Bitmap checkAndResize(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int maxSize = RenderConfig.maxTextureSize;
        if (maxSize == 0) {
            maxSize = 3000;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        // For a limit of 4096 the target is 2880, so 5000x3000 scales by 0.576 to 2880x1728; a
        // 3000x5000 image scales by height to 1728x2880.
        int targetSize = (int) (maxSize * 0.703125F);
        float scale;
        if (width > maxSize) {
            scale = (float) targetSize / width;
        } else {
            scale = (float) targetSize / height;
        }
        float newWidth = width * scale;
        float newHeight = height * scale;
        Logger.debug("GGGG checkNResizeBitmap resized bitmap before " + width + " " + height + " after : " + newWidth + " "
                + newHeight);
        // The native library holds its own copy, so the Java bitmap can be recycled before
        // scaling.
        ImageNativeLibrary library = new ImageNativeLibrary(bitmap);
        bitmap.recycle();
        MemoryUtils.clear();
        int resizedWidth = (int) newWidth;
        int resizedHeight = (int) newHeight;
        // 짝수 크기로 맞춤
        library.scale(resizedWidth % 2 == 1 ? resizedWidth - 1 : resizedWidth,
                resizedHeight % 2 == 1 ? resizedHeight - 1 : resizedHeight,
                ImageNativeLibrary.ScaleMethod.BilinearInterpolation);
        Bitmap result = library.getBitmap();
        Logger.debug("GGGG checkNResizeBitmap resized bitmap result " + (result != null));
        return result;
    }

    /**
     * Walks backwards so that removing an item never shifts indices not yet visited; for [a, x, b,
     * y] with x and y unavailable it removes index 3, then 1.
     */
    protected void filterItems(ArrayList<MediaItem> list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!list.get(i).isAvailable()) {
                list.remove(i);
            }
        }
    }

    public void setEditMode(boolean state) {
        editMode = state;
    }

    /**
     * Accepts a prepared image only if AppState.imageUri exists and is not thumbnail-sized. It
     * records the size, allows clicks, applies rotation, closes any delete confirmation and
     * releases the shared bitmap; otherwise it closes.
     */
    public void onBitmapPrepared(Bitmap image) {
        if (image != null && !image.isRecycled()) {
            Uri uri = AppState.imageUri;
            if (uri == null) {
                close();
                return;
            }
            if (isThumbnailSize(uri.getPath())) {
                close();
                return;
            }
            bitmapSize2 = new int[2];
            bitmapSize2[0] = image.getWidth();
            bitmapSize2[1] = image.getHeight();

            imageReady = true;

            Logger.debug("morgan " + image.getWidth() + " " + image.getHeight() + " " + viewCreated);

            if (viewCreated) {
                setViewRotation((int) rotation, false);
                if (confirmDeleteVisible) {
                    animateDeleteConfirm(false);
                }
            }

            reloadAfterSave = false;

            if (AppState.imageBitmap != null) {
                if (!AppState.imageBitmap.isRecycled()) {
                    AppState.imageBitmap.recycle();
                }
                AppState.imageBitmap = null;
            }
            return;
        }
        close();
    }

    /**
     * Installs the filter group on the GL view; the FilterVo and applyNow arguments are not used
     * here.
     */
    protected void applyShader(FilterGroup filter, FilterVo item, boolean applyNow) {
        if (gpuImageView != null) {
            gpuImageView.setShader(filter);
        }
    }

    /**
     * Adds the filter panel ("frag_filter") or the guide ("frag_guide"); any other tag leaves
     * typeIndex at -1 and nothing is added.
     */
    private void showFragment(String tag, boolean backable) {
        if (getActivity() == null) {
            return;
        }
        if (getActivity().getSupportFragmentManager() == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();

        int typeIndex = -1;
        switch (tag) {
            case "frag_filter":
                typeIndex = 0;
                break;
            case "frag_guide":
                typeIndex = 1;
                break;
        }
        switch (typeIndex) {
            case 0:
                filterOpening = true;
                filterOpened = true;

                // The controller is created on first use, and each opening resets it to category 0
                // and the "Original" item.
                if (filterController == null) {
                    initFilterController();
                }

                filterFragment = new FilterLabelFragment();
                filterFragment.setManager(filterController);

                filterController.setCurrentCategory(Integer.valueOf(0));
                filterController.containsItem(filterController.findItem("Original", false));

                // When the panel is ready, filterShown is set and the theme chosen: experience
                // mode uses the 1x1 look with dark banner text, otherwise the full-screen look.
                filterFragment.setReadyListener(new BaseFilterPanel.ReadyListener() {
                    @Override
                    public void onReady() {
                        filterShown = true;

                        if (filterExperience) {
                            if (filterExperienceText != null) {
                                filterExperienceText.setTextColor(0xFF454545);
                                filterExperienceText.setShadowLayer(0f, 0f, 0f, 0);
                            }
                            filterFragment.applyThemeColor(CameraPreviewActivity.PicRatio.PIC_1X1);
                        } else {
                            filterFragment.applyThemeColor(CameraPreviewActivity.PicRatio.PIC_FULL);
                        }
                    }
                });

                if (filterController != null) {
                    // On controller start the category and item are reset again and the panel's
                    // adapter refreshed; a state other than START is set to NONE.
                    filterController.setStartCallback(new FilterManager.StartListener() {
                        @Override
                        public void onStart() {
                            if (filterController.getFilterState() != FilterManager.FilterState.START) {
                                filterController.setFilterState(FilterManager.FilterState.NONE);
                            }
                            filterController.setCurrentCategory(Integer.valueOf(0));
                            filterController.containsItem(filterController.findItem("Original", false));
                            filterFragment.notifyAdapterChanged();
                        }
                    });
                }

                filterFragment.setOffsetListener(new BaseFilterPanel.OffsetListener() {
                    @Override
                    public void onOffsetChanged(int offset) {
                    }
                });

                // Panel shown and closed events animate the OK button in and out; opened and
                // hidden events clear the opening and exiting flags.
                filterFragment.setPanelStateListener(new BaseFilterPanel.PanelStateListener() {
                    @Override
                    public void onOpen() {
                        filterOpening = false;
                    }

                    @Override
                    public void onHidden() {
                        exitingFilter = false;
                    }

                    @Override
                    public void onShown() {
                        animateOkButton(true);
                    }

                    @Override
                    public void onClose() {
                        animateOkButton(false);
                    }

                    @Override
                    public void onLoaded() {
                    }

                    @Override
                    public void onAnimating() {
                    }
                });

                filterFragment.setSeekFinishedListener(new FilterLabelFragment.SeekFinishedListener() {
                    @Override
                    public void onFinished() {
                    }
                });

                filterFragment.setDismissListener(new BaseFilterPanel.DismissListener() {
                    @Override
                    public void onDismiss() {
                    }
                });

                // Brings the panel container above the image and bar before replacing its content.
                rootLayout.findViewById(R.id.ly_edit_filter_fragment).bringToFront();
                fragmentTransaction.replace(R.id.ly_edit_filter_fragment, filterFragment, tag);
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case 1:
                // Only one guide at a time: a repeat request while one shows is ignored, and a
                // stale instance is finished or dropped first.
                if (guideShown) {
                    return;
                }
                guideShown = true;

                if (guideFragment != null && guideFragment.isAdded()) {
                    guideFragment.finish();
                    guideFragment = null;
                } else if (guideFragment != null) {
                    guideFragment = null;
                }

                guideFragment = new GuideFragment();
                guideFragment.setStep(GuideFragment.GuideStep.EDIT_BACK_TO_PREVIEW);

                final RelativeLayout guideLayout = (RelativeLayout) rootLayout.findViewById(R.id.ly_fragment_guide);

                guideFragment.setListener(new GuideFragment.Listener() {
                    @Override
                    public void onFinished(boolean failed) {
                        if (guideLayout != null) {
                            guideLayout.setVisibility(View.GONE);
                        }
                    }
                });
                guideLayout.setVisibility(View.VISIBLE);

                // A tap on the guide area advances it, and when advanceStep returns true the guide
                // counts as closed.
                guideLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (guideFragment != null && guideFragment.advanceStep()) {
                            guideShown = false;
                            guideLayout.setOnTouchListener(null);
                        }
                    }
                });

                fragmentTransaction.replace(R.id.ly_fragment_guide, guideFragment, tag);
                // Committed synchronously so the guide is attached before handleNavFunction goes
                // on.
                fragmentTransaction.commitNowAllowingStateLoss();
                break;
        }
    }

    /**
     * Starts loading a new image and returns false only for a null or thumbnail-sized Uri, which
     * also closes the fragment. Before the view exists it only stores the Uri.
     */
    public boolean setImage(Uri uri) {
        if (uri == null) {
            close();
            return false;
        }
        AppState.imageUri = uri;
        // Only file Uris get a direct path; content Uris are read through the content resolver.
        AppState.imagePath = "file".equals(uri.getScheme()) ? uri.getPath() : null;

        if (!viewCreated) {
            pendingImageUri = uri;
        } else {
            if (isThumbnailSize(uri.getPath())) {
                close();
                return false;
            }

            imageReady = false;

            // A newer load cancels the previous one, and the worker checks isDisposed between
            // steps to stop early.
            if (imageLoadTask != null && !imageLoadTask.isDisposed()) {
                Logger.debug("setImage cancel try : ");
                imageLoadTask.dispose();
            }
            imageLoadTask = new DisposableObserver<Boolean>() {
                @Override
                public void onComplete() {
                    Logger.debug("casey setImage onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                }

                @Override
                public void onNext(Boolean loaded) {
                    Logger.debug("casey setImage onNext " + loaded + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                    // Results for a detached fragment are dropped.
                    if (isDetached()) {
                        return;
                    }

                    if (!loaded) {
                        hideRootView();
                        if (getActivity() != null) {
                            showToast(getString(R.string.fail_load_external_picture), 700, false);
                        }

                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                        return;
                    }

                    Logger.debug("");

                    checkImageSize();

                    // Camera results go through onImageLoaded; album results upload directly if
                    // possible, record the size and run the nav function.
                    if (!fromAlbum) {
                        onImageLoaded(AppState.imageUri);
                    } else {
                        if (gpuSurfaceReady && !imageSet && gpuImageView != null) {
                            imageSet = true;
                            gpuImageView.setImageWithOptions(AppState.imageBitmap, messageHandler, new FilterGroup(new IdentityFilter()), Rotation.NORMAL, false, false);
                        }

                        if (bitmapSize == null) {
                            if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()) {
                                bitmapSize = new int[2];
                                bitmapSize[0] = AppState.imageBitmap.getWidth();
                                bitmapSize[1] = AppState.imageBitmap.getHeight();
                            }
                        }

                        imageLoaded = true;

                        handleNavFunction();
                    }
                }

                @Override
                public void onError(Throwable e) {
                }
            };
            // loadBitmapFromUri runs on an io thread and the result is observed on the main
            // thread. Nothing is emitted if the task was disposed before it started.
            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> emitter) {
                    if (imageLoadTask != null) {
                        if (imageLoadTask.isDisposed()) {
                            return;
                        }
                        emitter.onNext(Boolean.valueOf(loadBitmapFromUri(imageLoadTask)));
                        emitter.onComplete();
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(imageLoadTask);
        }

        return true;
    }

    /**
     * Stores the video for shareVideo and allows clicks, since no bitmap load is needed.
     */
    public void setVideo(Uri videoUri, boolean hasVidData) {
        this.videoUri = videoUri;
        this.hasVideo = hasVidData;

        imageReady = true;

        if (confirmDeleteVisible) {
            animateDeleteConfirm(false);
        }

        Logger.debug("robin : " + this.videoUri + " / " + this.hasVideo);
    }

    public void rotateViews(float rotate) {
        setViewRotation(rotate, true);
    }

    /**
     * Rotates the button labels, the info button and an open filter panel to the given angle, over
     * 250 ms when animated and instantly otherwise.
     */
    public void setViewRotation(float rotate, boolean animate) {
        int duration;
        if (animate) {
            duration = 250;
        } else {
            duration = 0;
        }

        if (filterText != null) {
            filterText.animate().setDuration(duration).rotation(rotate);
        }
        if (deleteText != null) {
            deleteText.animate().setDuration(duration).rotation(rotate);
        }
        if (shareText != null) {
            shareText.animate().setDuration(duration).rotation(rotate);
        }
        if (contentInfoButton != null) {
            contentInfoButton.animate().setDuration(duration).rotation(rotate);
        }
        if (isFilterVisible()) {
            filterFragment.setScale((int) rotate, duration);
        }
    }

    /**
     * Reads only the image bounds and treats any side of exactly 512 pixels as a thumbnail;
     * callers then close instead of editing.
     */
    protected boolean isThumbnailSize(String path) {
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        bmpOptions.inJustDecodeBounds = true;
        // Returns null, sizes are in the options variable
        BitmapFactory.decodeFile(path, bmpOptions);
        return bmpOptions.outWidth == 512 || bmpOptions.outHeight == 512;
    }

    /**
     * Maps the EXIF orientation to clockwise degrees; flips and unknown values give 0.
     */
    private int getExifRotation(ExifInterface exifInterface) {
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Reloads AppState.imageUri for album use only; other uses report failure right away. Without
     * a Uri or a view, or for a thumbnail-sized image, the fragment closes.
     */
    private void loadExternalImage(final ImageCallback mCallback) {
        if (!fromAlbum) {
            if (mCallback != null) {
                mCallback.onFailed();
            }
            return;
        }

        if (pagerListener != null) {
            pagerListener.onLoadStart();
        }

        // Any load still running is cancelled before a new one starts.
        if (AppState.imageUri != null && viewCreated) {
            if (externalLoadTask != null && !externalLoadTask.isDisposed()) {
                Logger.debug("from extern exist task cancel try : ");
                externalLoadTask.dispose();
            }

            if (!isThumbnailSize(AppState.imageUri.getPath())) {
                Logger.debug("from extern");

                externalLoadTask = new DisposableObserver<Boolean>() {
                    @Override
                    public void onComplete() {
                        Logger.debug("casey interval onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                    }

                    @Override
                    public void onNext(Boolean loaded) {
                        Logger.debug("casey interval onNext " + loaded + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
                        if (isDetached()) {
                            return;
                        }

                        if (!loaded) {
                            hideRootView();
                            if (getActivity() != null) {
                                showToast(getString(R.string.fail_load_external_picture), 700, false);
                            }

                            if (progressBar != null) {
                                progressBar.setVisibility(View.INVISIBLE);
                            }

                            if (mCallback != null) {
                                mCallback.onFailed();
                            }
                            return;
                        }

                        Logger.debug("");

                        checkImageSize();

                        if (!fromAlbum) {
                            onImageLoaded(AppState.imageUri);
                        } else {
                            if (gpuSurfaceReady && !imageSet && gpuImageView != null) {
                                imageSet = true;
                                gpuImageView.setImageWithOptions(AppState.imageBitmap, messageHandler, new FilterGroup(new IdentityFilter()), Rotation.NORMAL, false, false);
                            }

                            if (bitmapSize == null) {
                                if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()) {
                                    bitmapSize = new int[2];
                                    bitmapSize[0] = AppState.imageBitmap.getWidth();
                                    bitmapSize[1] = AppState.imageBitmap.getHeight();
                                }
                            }

                            imageLoaded = true;

                            handleNavFunction();
                        }

                        if (mCallback != null) {
                            mCallback.onLoaded();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                };

                // The spinner is shown only for non-album callers, which never get past the
                // fromAlbum check above.
                if (mCallback != null && !fromAlbum) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) {
                        if (externalLoadTask != null) {
                            if (externalLoadTask.isDisposed()) {
                                return;
                            }
                            emitter.onNext(Boolean.valueOf(loadBitmapFromUri(externalLoadTask)));
                            emitter.onComplete();
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(externalLoadTask);
                return;
            }
            close();
            return;
        }

        close();
    }

    /**
     * Decodes AppState.imageUri into AppState.imageBitmap on the worker thread and returns whether
     * that worked. The old bitmap is recycled first, and any exception returns false. A disposed
     * task stops between steps and frees what it made.
     */
    private boolean loadBitmapFromUri(DisposableObserver task) {
        try {
            if (AppState.imageBitmap != null && !AppState.imageBitmap.isRecycled()) {
                AppState.imageBitmap.recycle();
            }
            Logger.debug("setEditImgFromUri pre : " + AppState.imageUri + " " + AppState.imagePath);
            InputStream boundsStream;
            // Two streams are opened, one for the bounds pass and one for the decode, since the
            // bounds pass consumes the first.
            if (AppState.imagePath != null) {
                boundsStream = new FileInputStream(AppState.imagePath);
            } else {
                boundsStream = getActivity().getContentResolver().openInputStream(AppState.imageUri);
            }
            if (task != null && task.isDisposed()) {
                if (boundsStream != null) {
                    boundsStream.close();
                }
                return false;
            }
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(boundsStream, null, boundsOptions);
            if (boundsStream != null) {
                boundsStream.close();
            }
            Logger.debug("setEditImgFromUri pre : " + boundsOptions.outWidth + " " + boundsOptions.outHeight + " "
                    + RenderConfig.maxTextureSize);
            InputStream decodeStream;
            if (AppState.imagePath != null) {
                decodeStream = new FileInputStream(AppState.imagePath);
            } else {
                decodeStream = getActivity().getContentResolver().openInputStream(AppState.imageUri);
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inMutable = true;
            decodeOptions.inPreferQualityOverSpeed = true;
            // The decode threshold falls back to 4000 when no texture limit is known.
            int maxSize = RenderConfig.maxTextureSize;
            if (maxSize == 0) {
                maxSize = 4000;
            }
            // A side at or above the limit halves both dimensions, for example 4096x3072 with
            // limit 4096 decodes as 2048x1536; 4000x3000 is decoded at full size.
            if (boundsOptions.outWidth >= maxSize || boundsOptions.outHeight >= maxSize) {
                Logger.debug("setEditImgFromUri sampling 2 : " + boundsOptions.outWidth + " " + boundsOptions.outHeight + " "
                        + RenderConfig.maxTextureSize);
                decodeOptions.inSampleSize = 2;
            }
            Bitmap decoded = BitmapFactory.decodeStream(decodeStream, null, decodeOptions);
            if (decodeStream != null) {
                decodeStream.close();
            }
            if (task != null && task.isDisposed()) {
                if (decoded != null && !decoded.isRecycled()) {
                    decoded.recycle();
                }
                return false;
            }
            // checkAndResize may still shrink the bitmap, and an odd result is trimmed to even
            // sides, for example 2047x1535 becomes 2046x1534.
            Bitmap resized = checkAndResize(decoded);
            if (resized.getWidth() % 2 != 0 || resized.getHeight() % 2 != 0) {
                Logger.debug("setEditImgFromUri size % 2 is not , resizing");
                resized = Bitmap.createScaledBitmap(resized, resized.getWidth() - resized.getWidth() % 2,
                        resized.getHeight() - resized.getHeight() % 2, false);
            }
            if (task != null && task.isDisposed()) {
                if (decoded != null && !decoded.isRecycled()) {
                    decoded.recycle();
                }
                if (resized != null && !resized.isRecycled()) {
                    resized.recycle();
                }
                MemoryUtils.collect(null);
                return false;
            }
            int exifRotation;
            ImageNativeLibrary library;
            try {
                Logger.debug("setEditImgFromUri post : " + resized.getWidth() + " " + resized.getHeight());
                // The EXIF data is read from the file path, or from the Uri's path when no file
                // path is set.
                exifRotation = getExifRotation(AppState.imagePath != null ? new ExifInterface(AppState.imagePath)
                        : new ExifInterface(AppState.imageUri.getPath()));
                // Unrotated images are stored as they are; rotated ones are turned by the native
                // library, which holds its own copy so the source can be recycled.
                if (exifRotation == 0) {
                    AppState.imageBitmap = resized;
                    return true;
                }
                library = new ImageNativeLibrary(resized);
                resized.recycle();
            } catch (IOException e) {
                // If EXIF cannot be read, the image is kept unrotated rather than failing the
                // load.
                AppState.imageBitmap = resized;
                return true;
            }
            MemoryUtils.collect(null);
            if (exifRotation == 90) {
                library.rotate90();
            } else if (exifRotation == 180) {
                library.rotate180();
            } else if (exifRotation == 270) {
                library.rotate270();
            }
            AppState.imageBitmap = library.getBitmap();
            return true;
        } catch (Exception e) {
            Logger.debug("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            return false;
        }
    }

    /**
     * Shows the in-layout toast: a 400 ms fade in, then after the given delay a 500 ms fade out
     * that hides the view. Backgrounds are 0xCC alpha, about 80 percent opaque. Any exception is
     * only logged.
     */
    public void showToast(String message, final int duration, boolean success) {
        try {
            toastView.setText(message);
            toastView.bringToFront();

            if (success) {
                toastView.setBackgroundColor(0xCCFFAEB4);
            } else {
                toastView.setBackgroundColor(0xCCFF2222);
            }

            AnimatorFactory.AnimatorBuilder inAnimator = AnimatorFactory.with(AnimationType.FadeIn);
            inAnimator.duration(400L);
            inAnimator.withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    toastView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The fade out is built only when the fade in ends, so the delay counts from
                    // full visibility.
                    AnimatorFactory.AnimatorBuilder outAnimator = AnimatorFactory.with(AnimationType.FadeOut);
                    outAnimator.duration(500L);
                    outAnimator.delay(duration);
                    outAnimator.withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            toastView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    outAnimator.playOn(toastView);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            inAnimator.playOn(toastView);
        } catch (Exception e) {
            Logger.debug("error : " + e.getLocalizedMessage());
        }
    }

    public void setListener(PagerListener listener) {
        this.pagerListener = listener;
    }

    public void setBackAction(Runnable backAction) {
        this.backAction = backAction;
    }

    @Override
    public void onBitmapSaved(Bitmap imageBmp) {
    }

    /**
     * Controls the 50 dp margin used to place the delete confirmation; true here means no margin.
     */
    protected boolean isFullScreen() {
        return true;
    }

    /**
     * Reports the result of loadExternalImage: onLoaded after the bitmap is in place, onFailed for
     * non-album use or a failed decode.
     */
    public interface ImageCallback {
        void onLoaded();

        void onFailed();
    }

    /**
     * Told when a load starts and when the pager's content may have changed after saves, exits and
     * reloads.
     */
    public interface PagerListener {
        void onUpdate();

        void onLoadStart();
    }

    /**
     * Notified by onViewsShown once an edit-mode show completes; close and discard remove it.
     */
    public interface FinishListener {
        void onFinished();
    }

    /**
     * Turns gestures on the touch layer into actions: swipes change the filter or go back, a press
     * shows the original, and a tap goes back.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        public GestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Claiming the down event while the spinner shows, or while the album's filter panel
            // is up, makes the detector keep reporting this gesture.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (!fromAlbum) {
                return super.onDown(event);
            }
            if (isFilterVisible()) {
                return true;
            }
            return super.onDown(event);
        }

        @Override
        public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
            Logger.debug("");
            try {
                // The swipe direction follows the larger of the two movements, and a side must
                // move more than swipeDistance to count.
                if (Math.abs(end.getX() - start.getX()) > Math.abs(end.getY() - start.getY())) {
                    if (start.getX() - end.getX() > swipeDistance) {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        // A leftward swipe asks the controller for its preview while the panel is
                        // up. Without the panel in edit mode, non-album use goes back and album
                        // use returns false.
                        if (isFilterVisible() && filterController != null) {
                            filterController.getPreview(false);
                        } else if (editMode) {
                            if (!fromAlbum && getActivity() != null) {
                                ((BaseActivity) getActivity()).onBackPressed();
                            }
                            return false;
                        }
                    } else if (end.getX() - start.getX() > swipeDistance) {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        // A rightward swipe asks the controller for its thumbnail while the panel
                        // is up; otherwise it behaves like the leftward case.
                        if (isFilterVisible() && filterController != null) {
                            filterController.getThumbnail(false);
                        } else if (editMode) {
                            if (!fromAlbum && getActivity() != null) {
                                ((BaseActivity) getActivity()).onBackPressed();
                            }
                            return false;
                        }
                    }
                } else if (start.getY() - end.getY() > swipeDistance) {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        return true;
                    }
                    isFilterVisible();
                } else if (end.getY() - start.getY() > swipeDistance) {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        return false;
                    }
                    // A downward swipe closes an open panel through handleBackPressed; without one
                    // in edit mode, non-album use goes back.
                    if (isFilterVisible()) {
                        handleBackPressed();
                    } else if (editMode && getActivity() != null) {
                        if (!fromAlbum && getActivity() != null) {
                            ((BaseActivity) getActivity()).onBackPressed();
                        }
                        return false;
                    }
                }
            } catch (Exception e) {
            }
            return true;
        }

        /**
         * A held press switches to the identity shader to show the unfiltered image; the touch
         * listener restores the filter on release.
         */
        @Override
        public void onShowPress(MotionEvent event) {
            super.onShowPress(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (gpuImageView != null) {
                    // 누르고 있는 동안 원본을 보여줌
                    longPressingFlag = true;
                    gpuImageView.setShader(new FilterGroup(new IdentityFilter()));
                }
            }
        }

        /**
         * A plain tap goes back through the activity, unless the spinner shows or a long press is
         * in progress.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            Logger.debug("");
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (longPressingFlag) {
                return true;
            }
            if (getActivity() != null) {
                ((BaseActivity) getActivity()).onBackPressed();
            }
            return false;
        }
    }
}
