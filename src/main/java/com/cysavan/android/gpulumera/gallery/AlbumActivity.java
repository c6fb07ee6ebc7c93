/*
 * Runs an album screen that lists media items in a grid fragment and layers a detail view, a
 * filter edit screen, a folder bottom sheet and a first-use guide on top of it. onCreate reads the
 * launch extras and calls showClearStorageAlert, which attaches the grid and calls reloadAlbums;
 * refreshContent and message 10 on handler push the shared mediaItems list into the grid. Each
 * layer counts as open when its fragment is visible or when a flag set at show time is still on,
 * and isBackDisabled and onClickView check these layers in a fixed order. DeleteImagesTask removes
 * media from the MediaStore and from mediaItems on a worker thread, then refreshAlbumView redraws
 * on the main thread. finishAlbum releases items, fragments, the folder loader and Glide memory
 * before closing.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cysavan.android.gpulumera.base.PictailBaseActivity;
import com.cysavan.android.gpulumera.ui.ProgressWheel;
import com.cysavan.android.gpulumera.ui.ScaleRotateImageView;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.ui.adapter.BaseRecyclerAdapter;
import com.elvaren.base.ui.adapter.items.MediaItem;
import com.elvaren.base.ui.bottomsheet.BottomSheetLayout;
import com.elvaren.base.ui.bottomsheet.OnSheetDismissedListener;

import app.config.MediaLoader;
import app.config.SaveImageManager;
import app.data.model.LabelItem;
import app.edit.fragment.FilterEditScreen;
import app.filter.ui.AppState;
import app.filter.ui.BottomMenuStyle;
import app.filter.ui.FontLoader;
import app.filter.ui.panel.GuideFragment;
import app.ui.base.BaseActivity;
import app.ui.fragment.DisplayConstants;
import app.ui.base.util.MemoryUtils;
import app.ui.base.util.MessageHandler;
import app.ui.base.util.DebugLog.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Abstract, so only a subclass is ever started; grid taps arrive through onGridItemClick, its
 * BaseRecyclerAdapter.OnItemClickListener method.
 */
public abstract class AlbumActivity extends PictailBaseActivity implements BaseRecyclerAdapter.OnItemClickListener {

    /**
     * Replaced by a new AlbumFolderDialog each time the folder sheet is shown and never reset to
     * null, so the open checks also consult bottomSheetVisible.
     */
    protected AlbumFolderDialog bottomSheetFragment = null;
    // 앨범 사진 보여줄 그리드 프래그먼트 + 사진 없을 때 에러 메시지 노출
    protected AlbumGridFragment gridFragment;
    /**
     * Shown when the current list is empty, both after loading and after a delete, and hidden
     * again when refreshContent finds items.
     */
    private TextView emptyText;

    // 이미지 디테일 창
    protected AlbumDetailFragment detailFragment = null;
    /**
     * Counted together with detailFragment.isVisible() in showMoveToExternalAlert; every back path
     * that drops detailFragment also resets it to false.
     */
    protected boolean folderFragmentShown = false;
    // 현재 보여지고 있는 디테일 창의 이미지에 상응하는 위치값
    protected int detailPosition;
    // 선택된 이미지 정보값이 담겨있는 전역변수
    private int activeImageId = -1;

    /**
     * Shared list behind the grid: created lazily by loadAlbums or showClearStorageAlert, handed
     * to the grid by setItems, shrunk by DeleteImagesTask on its worker thread, and released and
     * set to null by finishAlbum, after which deleteCurrentItem, refreshContent and saveLastDate
     * return early.
     */
    public ArrayList<MediaItem> mediaItems;

    /**
     * Folder labels filled by albumLoader in checkStoragePath; an empty list there triggers a new
     * folder load, and DeleteImagesTask drops labels equal to folderName when a delete leaves
     * mediaItems empty.
     */
    public ArrayList<LabelItem> albumList;

    /**
     * Created in checkStoragePath when first needed and reused afterwards; loadAlbums and
     * finishAlbum release it.
     */
    protected MediaLoader albumLoader;
    protected BottomSheetLayout bottomSheet;
    /**
     * From the isFromCamera extra; keeps loadAlbums from showing the loading bar and is passed on
     * to the edit screen.
     */
    protected boolean fromCamera;

    // 이미지 편집창
    protected FilterEditScreen editFragment = null;
    /**
     * Set when the edit fragment is shown and cleared when back leaves it;
     * showInsufficientStorageAlert treats the edit screen as open if this or isVisible() is true.
     */
    private boolean editVisible = false;
    /**
     * Set when the folder sheet is shown; cleared by the sheet's dismiss listener and by back.
     */
    private boolean bottomSheetVisible = false;
    // when false, folders are loaded for videos
    protected boolean showImages = true;
    /**
     * When true, leaving the edit screen steps back in the detail and restores the grid alpha to
     * 1, instead of finishing the album or clearing new-item flags.
     */
    protected boolean inEditMode = false;
    /**
     * Current folder label, starting as "Pictail"; an exact match with
     * MediaLoader.ALL_PHOTOS_LABEL selects allItems on reloads and decides whether an empty result
     * hides the grid or shows it empty.
     */
    public String folderName;

    /**
     * When true, back finishes the activity at once, after any guide step, without finishAlbum's
     * teardown; it is also passed in the edit screen's arguments.
     */
    private boolean isFirstUse = false;
    /**
     * From the isImageGetIntent extra: a tap returns the item's URI as the result, finishAlbum
     * sets RESULT_CANCELED, and the slide-down exit animation is skipped.
     */
    private boolean isImageGetIntent = false;
    /**
     * From the fromVideo extra; selects the video labels and empty text, the folder media type
     * and, on Android R and later, the video collection for deletes.
     */
    protected boolean fromVideo;

    /**
     * Found in showClearStorageAlert; while it is visible, view clicks are ignored.
     */
    private ProgressBar loadingBar;
    /**
     * Visible only while a delete runs, from the DeleteImagesTask constructor until
     * refreshAlbumView; while shown, clicks, grid taps and further deletes are ignored, and back
     * does nothing when no other layer is open.
     */
    private LinearLayout progressLayout;
    /**
     * Receives values from 0 up to below 360 through onProgressUpdate.
     */
    private ProgressWheel progressWheel;

    /**
     * Shows folderName; showUpdateDialog sets it after each grid update.
     */
    private LetterSpacingTextView folderText;
    /**
     * Flipped vertically with scaleY -1 while the folder sheet is open and set back to 1 on
     * dismissal.
     */
    private ImageView folderIcon;

    protected ScaleRelativeLayout folderLayout;

    protected ScaleRotateImageView cancelButton;

    /**
     * Passed from reloadAlbum through to loadAlbums.
     */
    public interface AlbumLoadCallback {
        void onLoaded();
    }

    /**
     * Built once on the first frag_guide request and kept; isGuideShowing combines its isVisible()
     * with guideVisible.
     */
    private GuideFragment guideFragment;
    private boolean guideVisible = false;
    /**
     * Listener with no overrides; finishAlbum removes it from the shared SaveImageManager
     * instance.
     */
    private SaveImageManager.ImageListener callbackListener = new SaveImageManager.ImageListener() {};


    /**
     * Clears isNew on the leading run of new AlbumGridItems and stops at the first grid item that
     * is not new; other item types are passed over. For [X, new A, new B, old C, new D], with X
     * not a grid item, A and B are cleared and D keeps its flag. The grid then reloads; with
     * mediaItems null nothing runs, not even the reload.
     */
    private void resetSelection() {
        if (mediaItems != null) {
            for (int i = 0; i < mediaItems.size(); i++) {
                MediaItem mi = mediaItems.get(i);
                if (mi != null && mi instanceof AlbumGridItem) {
                    try {
                        AlbumGridItem agi = (AlbumGridItem) mi;
                        if (agi.isNew) {
                            agi.isNew = false;
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (gridFragment != null) {
                gridFragment.reload();
            }
        }
    }

    /**
     * Deletes the direct entries of filesDir/albumEdit on a new thread, using the listing taken
     * before the thread starts; nothing starts when the folder is missing or empty. A non-empty
     * subfolder cannot be removed by File.delete.
     */
    private void deleteAlbumEditFiles() {
        File targetFolder = new File(getFilesDir() + "/albumEdit");
        if (targetFolder.exists() && targetFolder.isDirectory()) {
            final File[] fileList = targetFolder.listFiles();
            if (fileList != null && fileList.length > 0) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Overlapping calls delete their entries one after another under the
                        // activity's lock.
                        synchronized (AlbumActivity.this) {
                            for (File f : fileList) {
                                if (f != null && f.exists()) {
                                    Logger.log("delete : " + f.getName());
                                    f.delete();
                                }
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Tears down in an order the steps rely on: the last date is saved while mediaItems still
     * holds items, items are released before the list is cleared and set to null, and the edit
     * fragment frees its GPU image before closing. Glide's memory cache is then cleared and
     * trimmed at level 60, folder data and the loader are released, edit files are deleted in the
     * background, and finish runs last.
     */
    private void finishAlbum() {
        Logger.log("finish");
        if (SaveImageManager.getInstance() != null)
            SaveImageManager.getInstance().removeListener(callbackListener);

        saveLastDate();

        if (mediaItems != null) {
            for (int i = 0; i < mediaItems.size(); i++) {
                MediaItem mi = mediaItems.get(i);
                mi.release();
            }
            mediaItems.clear();
            mediaItems = null;
        }

        if (editFragment != null) {
            editFragment.releaseGpuImage();
            editFragment.close();
            editFragment = null;
        }

        if (gridFragment != null) {
            gridFragment.clearItems();
            gridFragment.removeFragment();
        }

        Glide.get(getApplicationContext()).clearMemory();
        Glide.get(getApplicationContext()).trimMemory(60);

        if (SaveImageManager.getInstance() != null)
            SaveImageManager.getInstance().removeListener(callbackListener);

        if (albumList != null)
            albumList.clear();
        if (albumLoader != null)
            albumLoader.release();
        deleteAlbumEditFiles();

        // The result is set before finish() so the picking caller receives RESULT_CANCELED.
        if (isImageGetIntent)
            setResult(RESULT_CANCELED);

        finish();
        // Called right after finish() to replace the exit animation with slide_down_album; picker
        // launches keep the default one.
        if (!isImageGetIntent)
            overridePendingTransition(0, R.anim.slide_down_album);
    }

    /**
     * True when the folder dialog exists and is either visible or still flagged as shown;
     * unregisterMediaReceiver applies the same test.
     */
    private boolean isBottomSheetShowing() {
        return bottomSheetFragment != null && (bottomSheetFragment.isVisible() || bottomSheetVisible);
    }

    private boolean isGuideShowing() {
        return guideFragment != null && (guideFragment.isVisible() || guideVisible);
    }

    /**
     * Set through setPendingDetailBack; the next back while the edit screen is open only clears it
     * and reselects detailPosition in the detail, leaving the edit screen open.
     */
    protected boolean pendingDetailBack = false;

    public void setPendingDetailBack() {
        pendingDetailBack = true;
    }

    /**
     * Deletes media off the main thread and redraws the album afterwards. The constructor resets
     * progressWheel to 0 and shows progressLayout, which keeps a second delete, clicks and grid
     * taps out until refreshAlbumView hides it again.
     */
    private class DeleteImagesTask extends AsyncTask<Void, Integer, Void> {

        private Activity activity;

        public DeleteImagesTask(Activity activity) {
            this.activity = activity;
            if (progressWheel != null) {
                progressWheel.setProgress(0);
            }
            if (progressLayout != null) {
                progressLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Chooses what to delete: on Android R and later only the detail's current item, marked
         * selected; below R every selected AlbumGridItem in mediaItems, which includes a detail
         * item deleteCurrentItem already marked. Each chosen item is deleted from MediaStore,
         * removed from mediaItems along with a group header left without members, and progress is
         * reported per item.
         */
        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<MediaItem> removeItems = new ArrayList<MediaItem>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                MediaItem currentItem = detailFragment.getCurrentItem();
                if (currentItem instanceof AlbumGridItem) {
                    AlbumGridItem agi = (AlbumGridItem) currentItem;
                    agi.selected = true;
                    removeItems.add(agi);
                }
            } else {
                for (int i = 0; i < mediaItems.size(); i++) {
                    MediaItem mm = mediaItems.get(i);
                    if (mm instanceof AlbumGridItem) {
                        AlbumGridItem agi = (AlbumGridItem) mm;
                        if (agi.selected) {
                            removeItems.add(agi);
                        }
                    }
                }
            }
            // Wheel degrees per item: four items give 90, so progress reads 0, 90, 180 and 270.
            // With no items the float division yields infinity, but the loop body then never runs.
            float delta = 360.0f / removeItems.size();
            for (int i = 0; i < removeItems.size(); i++) {
                AlbumGridItem item = (AlbumGridItem) removeItems.get(i);
                int id = item.itemId;
                // Items with itemId -99 or -999 are neither deleted nor removed from mediaItems.
                if (id != -99 && id != -999) {
                    try {
                        // Android R and later deletes through the Video or Images collection
                        // chosen by fromVideo and then drops the item from the detail; older
                        // versions delete through the Files collection and leave the detail as it
                        // is.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Uri delUri;
                            if (fromVideo) {
                                delUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                            } else {
                                delUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                            }
                            getContentResolver().delete(delUri, null, null);
                            getContentResolver().notifyChange(delUri, null);

                            detailFragment.removeCurrentItem();


                        } else {
                            Uri delUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), item.itemId);
                            getContentResolver().delete(delUri, null, null);
                            getContentResolver().notifyChange(delUri, null);
                        }

                        try {
                            // Reported after each delete, so the last value is (n - 1) * delta
                            // rather than 360; a failed update is logged and the delete goes on.
                            publishProgress((int) (i * delta));
                        } catch (Exception e) {
                            Logger.log("content remove progress update error : " + e.getLocalizedMessage());
                        }

                        // Header cleanup runs while the deleted item still sits at index, so j - 2
                        // still counts it. If the item is not in mediaItems, indexOf gives -1 and
                        // the scan starts at the first element.
                        int index = mediaItems.indexOf(item);
                        int itemGroupId = item.getAlbumId();
                        // Walks forward over AlbumHeaderItems and stops at the first element of
                        // any other type; only elements whose isHeaderItem is true and whose group
                        // is the deleted item's or 0 are acted on.
                        for (int j = index + 1; j < mediaItems.size(); j++) {
                            MediaItem mi = mediaItems.get(j);
                            if (mi instanceof AlbumHeaderItem) {
                                AlbumHeaderItem hi = (AlbumHeaderItem) mi;
                                if (hi.getGroupId() == itemGroupId || hi.getGroupId() == 0) {
                                    if (hi.isHeaderItem()) {
                                        // A following element of the same group means the group
                                        // keeps a member, so the header moves one place forward:
                                        // for [X, H, Y] with X deleted and Y in X's group, the
                                        // list becomes [X, Y, H] and scanning resumes after H.
                                        if (mediaItems.size() > j + 1) {
                                            AlbumHeaderItem nhi = (AlbumHeaderItem) mediaItems.get(j + 1);
                                            if (nhi.getGroupId() == itemGroupId) {

                                                Collections.swap(mediaItems, j, j + 1);
                                                j++;
                                                continue;
                                            }
                                        }
                                        // On the first step j - 2 is the element before the
                                        // deleted item; if it belongs to the same group, the group
                                        // still has a member and the header is kept.
                                        if (j - 2 >= 0) {
                                            AlbumHeaderItem phi = (AlbumHeaderItem) mediaItems.get(j - 2);
                                            if (phi.getGroupId() == itemGroupId) {
                                                continue;
                                            }
                                        }

                                        // No remaining member was found beside it, so the header
                                        // is removed and the scan ends.
                                        mediaItems.remove(mi);
                                        break;
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                        // Removed only now, after the header logic has used its position.
                        mediaItems.remove(item);
                    } catch (Exception e) {
                        // When scoped storage refuses the delete, the system consent screen is
                        // launched with request code 1007. onActivityResult calls
                        // deleteCurrentItem again on RESULT_OK, which starts a new delete task.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && e instanceof RecoverableSecurityException) {
                            try {
                                if (activity != null) {
                                    IntentSender intent = ((RecoverableSecurityException) e).getUserAction()
                                            .getActionIntent().getIntentSender();
                                    ActivityCompat.startIntentSenderForResult(activity, intent, 1007, null, 0, 0, 0, null);
                                }
                            } catch (IntentSender.SendIntentException ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // When the delete empties mediaItems, every folder label equal to folderName is
            // dropped; i-- keeps the loop on the element that shifted into the removed slot.
            if (mediaItems.size() == 0 && albumList != null) {
                for (int i = 0; i < albumList.size(); i++) {
                    LabelItem li = albumList.get(i);
                    if (li.getLabel().equals(folderName)) {
                        albumList.remove(i);
                        i--;
                    }
                }
            }
            return null;
        }

        /**
         * AsyncTask calls this on the main thread with the values passed to publishProgress.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            progressWheel.setProgress(values[0]);
        }

        /**
         * Routes refreshAlbumView to the main thread; AsyncTask already calls onPostExecute there,
         * so the direct branch is the one normally taken.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAlbumView();
                    }
                });
            } else {
                refreshAlbumView();
            }
        }
    }

    /**
     * Redraws after a delete. With the detail shown and its list now empty, it closes an open edit
     * screen, refreshes the detail, runs one back step and shows the empty text; a named folder
     * then stays as an empty grid while the all-photos folder hides the grid. Otherwise the grid
     * receives mediaItems again, with the same empty handling when no detail is shown.
     */
    private void refreshAlbumView() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.INVISIBLE);
        }
        if (showMoveToExternalAlert()) {
            ArrayList<MediaItem> tarr = detailFragment.getDataList();
            if (tarr == null || tarr.size() == 0) {

                if (showInsufficientStorageAlert()) {
                    editFragment.close();
                }
                if (showMoveToExternalAlert()) {
                    detailFragment.notifyChanged();
                }
                // Runs one back step as if the user pressed back, closing whichever layer
                // isBackDisabled finds on top.
                isBackDisabled();
                if (emptyText != null) {
                    emptyText.setVisibility(View.VISIBLE);
                }
                if (folderName != null && !folderName.equals(MediaLoader.ALL_PHOTOS_LABEL)) {
                    if (gridFragment != null) {
                        gridFragment.setEnabled(false);
                        gridFragment.setItems(mediaItems);
                        showUpdateDialog();
                    }
                } else {
                    if (gridFragment != null) {
                        gridFragment.hideFragment();
                    }
                }
            } else {
                if (gridFragment != null) {
                    gridFragment.setEnabled(false);
                    gridFragment.setItems(mediaItems);
                    showUpdateDialog();
                }
            }
        } else if (mediaItems.size() < 1) {
            if (emptyText != null) {
                emptyText.setVisibility(View.VISIBLE);
            }
            if (folderName != null && !folderName.equals(MediaLoader.ALL_PHOTOS_LABEL)) {
                if (gridFragment != null) {
                    gridFragment.setEnabled(false);
                    gridFragment.setItems(mediaItems);
                    showUpdateDialog();
                }
            } else {
                if (gridFragment != null) {
                    gridFragment.hideFragment();
                }
            }
        } else {
            if (gridFragment != null) {
                gridFragment.setEnabled(false);
                gridFragment.setItems(mediaItems);
                showUpdateDialog();
            }
        }
        Glide.get(this).clearMemory();
    }

    /**
     * Stores the dateModified of the first AlbumGridItem whose itemId is not -1: under
     * lastImageDate2 when durationSeconds is -1, under lastVideoDate2 when it is 0 or more; items
     * with durationSeconds below -1 are passed over. For durationSeconds 15 and dateModified
     * "12345", lastVideoDate2 becomes 12345. A non-numeric dateModified makes Long.parseLong
     * throw.
     */
    private void saveLastDate() {
        if (mediaItems != null && mediaItems.size() > 0) {
            for (int i = 0; i < mediaItems.size(); i++) {
                MediaItem item = mediaItems.get(i);
                if (item != null && item instanceof AlbumGridItem) {
                    AlbumGridItem agi = (AlbumGridItem) item;
                    if(agi.getItemId() != -1){
                        if(agi.durationSeconds == -1){
                            // Returns after the first match even when preferencesEditor is null,
                            // so nothing is written then.
                            if(preferencesEditor != null) preferencesEditor.putLong("lastImageDate2", Long.parseLong(agi.dateModified)).apply();
                            return;
                        }else if(agi.durationSeconds > -1){
                            if(preferencesEditor != null) preferencesEditor.putLong("lastVideoDate2", Long.parseLong(agi.dateModified)).apply();
                            return;
                        }
                    }


                }
            }
        }

    }


    /**
     * Besides handling message 10, refreshContent uses it to post the delayed setClickable(true).
     */
    protected MessageHandler handler = new MessageHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 10 (the loader's first item) pushes the loaded mediaItems into the grid,
            // updates the folder title and hides the loading bar.
            if (msg.what == 10) {
                if (gridFragment != null) {
                    gridFragment.setItems(mediaItems);
                    showUpdateDialog();
                }
                if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE)
                    loadingBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Back handling, tried in this order: advance a showing guide, finish on first use, leave or
     * step back in the edit screen, step back in the detail, dismiss the folder sheet, swallow
     * back while a delete runs, leave grid selection mode, and finally tear down through
     * finishAlbum. It returns true on every path.
     */
    @Override
    public boolean isBackDisabled() {
        if (isGuideShowing()) {
            guideFragment.advanceStep();
            guideVisible = false;
            return true;
        }
        if (isFirstUse) {
            finish();
        } else if (showInsufficientStorageAlert()) {
            Logger.log("");
            // A pending detail back is consumed here without closing the edit screen.
            if (pendingDetailBack) {
                pendingDetailBack = false;
                if (detailFragment != null) {
                    detailFragment.notifySelected(detailPosition);
                }
                return true;
            } else if (editFragment.handleBackPressed()) {
                return true;
            } else {
                // Leaving the edit screen clears the shared image selection; albums reload when
                // the filter panel was open.
                AppState.imageUri = null;
                AppState.imagePath = null;
                if (editFragment != null && editFragment.isFilterOpened())
                    reloadAlbums(folderName.equals(MediaLoader.ALL_PHOTOS_LABEL));
                editVisible = false;
                if (inEditMode) {
                    if (showMoveToExternalAlert() && !detailFragment.handleBack()) {
                        folderFragmentShown = false;
                        detailFragment = null;
                    }

                    if (gridFragment != null)
                        gridFragment.setListAlpha(1.0f);
                } else if (activeImageId != -1) {
                    finishAlbum();
                } else {
                    // handleBack returning false means the detail has nothing left to step back
                    // through, so it is dropped and the new-item flags are cleared.
                    if (showMoveToExternalAlert() && !detailFragment.handleBack()) {
                        resetSelection();
                        folderFragmentShown = false;
                        detailFragment = null;
                        if (gridFragment != null && gridFragment.getScrollListener() != null) {
                            gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                        }
                    }
                }
            }
        } else if (showMoveToExternalAlert()) {
            // Without an edit screen open, the same rule applies to the detail alone.
            if (!detailFragment.handleBack()) {
                resetSelection();
                if (gridFragment != null && gridFragment.getScrollListener() != null) {
                    gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                }
                folderFragmentShown = false;
                detailFragment = null;
            }
        } else if (isBottomSheetShowing()) {
            bottomSheetFragment.dismiss();
            bottomSheetVisible = false;
        } else {
            // While the delete progress is shown, back is swallowed.
            if (progressLayout.isShown()) {
                return true;
            } else if (gridFragment != null) {
                // An enabled grid is in selection mode: the first back leaves it, and a later back
                // releases the grid and finishes.
                if (gridFragment.isEnabled()) {
                    if (gridFragment.getScrollListener() != null) {
                        gridFragment.getScrollListener().onScrollStateChanged(null, -1);
                    }
                    gridFragment.setEnabled(false);
                } else {
                    gridFragment.releaseResources();
                    gridFragment = null;
                    finishAlbum();
                }
            } else {
                finishAlbum();
            }
        }
        return true;
    }

    @Override
    protected void onPreDrawReady() {
        super.onPreDrawReady();
    }

    /**
     * Request 33 reloads the current folder, with allItems true only for the all-photos label;
     * codes other than 33 and 1007 only reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 33) {
            reloadAlbums(folderName.equals(MediaLoader.ALL_PHOTOS_LABEL));
        } else if (requestCode == 1007) {
            if (resultCode == RESULT_OK) {
                deleteCurrentItem();
            }
        }
    }

    /**
     * Clicks are ignored while the loading bar or delete progress is visible; a showing guide is
     * advanced and the click still goes on to its handler.
     */
    @Override
    protected void onClickView(View v) {
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE) return;
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) return;

        if (isGuideShowing()) {
            guideFragment.advanceStep();
            guideVisible = false;
        }

        switch (v.getId()) {

            case R.id.btn_album_cancel:
                isBackDisabled();
                break;
            case R.id.layout_folder:
                // loadAlbums sets this false and refreshContent re-enables it after a delay, so
                // the folder button waits for a load to finish.
                if (!isClickable()) return;
                checkStoragePath();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the launch extras before showClearStorageAlert, which depends on activeImageId and,
     * through loadAlbums, on fromCamera. MediaLoader.ALL_PHOTOS_LABEL is a static field, set here
     * to the video or photo label for every reader.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);



        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent data = getIntent();
        if (data != null) {
            fromVideo = data.getBooleanExtra("fromVideo", false);
            fromCamera = data.getBooleanExtra("isFromCamera", false);
            // -1 when absent; any other value makes the grid list start transparent and
            // refreshContent open the detail of the item with this id.
            activeImageId = data.getIntExtra("ACTIVE_IMAGE_ID", -1);
            isImageGetIntent = data.getBooleanExtra("isImageGetIntent", false);
        }

        bottomSheet = (BottomSheetLayout) findViewById(R.id.bottomsheet);
        bottomSheet.setInterceptContentTouch(true);
        // Peek height starts at a third of the screen, 640 on a 1920-pixel-tall screen;
        // checkStoragePath lowers it to a fifth, 384, when fewer than three folders load.
        bottomSheet.setPeekSheetTranslation(DisplayConstants.screenSize.y / 3);

        if (fromVideo)
            MediaLoader.ALL_PHOTOS_LABEL = getString(R.string.video_album_all);
        else
            MediaLoader.ALL_PHOTOS_LABEL = getString(R.string.album_all);

        progressLayout = (LinearLayout) findViewById(R.id.layout_progress);
        folderName = "Pictail";
        progressWheel = (ProgressWheel) findViewById(R.id.pb_progress);

        showClearStorageAlert();

        emptyText = (TextView) findViewById(R.id.tv_empty_content);
        BottomMenuStyle.getInstance(this).applyTypeface(FontLoader.bodyTypeface, R.dimen.di_12, new TextView[]{emptyText});
        emptyText.setVisibility(View.INVISIBLE);
        if (fromVideo) {
            emptyText.setText(R.string.album_empty_video);
        }

        folderLayout = (ScaleRelativeLayout) findViewById(R.id.layout_folder);
        folderLayout.setOnClickListener(this);
        folderText = (LetterSpacingTextView) findViewById(R.id.tv_folder);
        BottomMenuStyle.getInstance(this).applyTypeface(FontLoader.bodyTypeface, R.dimen.di_15, new TextView[]{folderText});
        cancelButton = (ScaleRotateImageView) findViewById(R.id.btn_album_cancel);
        cancelButton.setOnClickListener(this);
        folderIcon = (ImageView) findViewById(R.id.iv_folder);

        View detailLayout = findViewById(R.id.ly_video_album_detail);
        if (detailLayout != null) {
            // The detail area gets the screen height minus DisplayConstants.heightPx.
            detailLayout.getLayoutParams().height = DisplayConstants.screenSize.y - DisplayConstants.heightPx;
        }

        // Empty in this class; a subclass can override it.
        registerMediaReceiver();
    }

    protected void registerMediaReceiver() {
    }

    @Override
    protected void onDestroy() {
        Logger.log("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the shared BaseActivity.orientationDelay to 1200 on every resume.
        BaseActivity.orientationDelay = 1200L;

        // A recording flagged while away resets the flag once and reloads the grid.
        if (AppState.isRecording) {
            AppState.isRecording = false;
            if (gridFragment != null) {
                gridFragment.reload();
            }
        }

    }

    /**
     * Prepares a load: makes sure mediaItems exists, blocks clicks until refreshContent re-enables
     * them, shows the loading bar unless launched from the camera, and releases any previous
     * folder loader.
     */
    public void loadAlbums(final boolean allItems, final AlbumLoadCallback callback) {
        if (mediaItems == null) {
            mediaItems = new ArrayList<MediaItem>();
        }

        setClickable(false);

        if (!fromCamera) {
            if (loadingBar != null)
                loadingBar.setVisibility(View.VISIBLE);
        }

        if (albumLoader != null) {
            albumLoader.release();
        }

    }

    public void reloadAlbums(final boolean allItems) {
        loadAlbums(allItems, null);
    }

    /**
     * allItems is true only when the current folder is the all-photos label.
     */
    public void reloadAlbum(AlbumLoadCallback callback) {
        loadAlbums(folderName.equals(MediaLoader.ALL_PHOTOS_LABEL), callback);
    }

    // true when the image is 512 pixels wide or high
    protected boolean isThumbnailSize(String imgPath) {
        BitmapFactory.Options bmpFactoryOpt = new BitmapFactory.Options();
        // Reads only the size header, so no pixels are allocated; if the file cannot be decoded,
        // outWidth and outHeight are -1 and the result is false.
        bmpFactoryOpt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, bmpFactoryOpt);
        return bmpFactoryOpt.outWidth == 512 || bmpFactoryOpt.outHeight == 512;
    }

    protected void showFragment(String tag, boolean fromGrid) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        switch (tag) {
            case "frag_edit":
                // The edit screen is created once with its launch arguments; later calls only show
                // it again if hidden. Rotation, and the detail's playback callback when a detail
                // exists, are applied on every call.
                if (editFragment == null) {
                    editFragment = new FilterEditScreen();

                    Bundle extras = new Bundle();
                    extras.putBoolean("isFromAlbum", true);
                    extras.putBoolean("isFirstUse", isFirstUse);
                    extras.putBoolean("isFromCamera", fromCamera);
                    extras.putBoolean("isFromVideo", fromVideo);
                    editFragment.setArguments(extras);


                    ft.replace(R.id.ly_edit, editFragment, tag);
                    ft.commitAllowingStateLoss();

                } else if (editFragment.isHidden()) {
                    ft.show(editFragment);
                    ft.commitAllowingStateLoss();
                }

                // targetRotation here is the inherited field, not the parameter of
                // onRotationApplied.
                editFragment.setRotation(targetRotation);

                if (detailFragment != null) {
                    editFragment.setListener(detailFragment.getPlaybackCallback());
                }

                editVisible = true;

                break;
            case "frag_folder":
                // A fresh dialog each time, filled from the cached albumList; a folder load that
                // ends later refills it through the loader's done listener.
                bottomSheetFragment = new AlbumFolderDialog();

                bottomSheetFragment.showInContainer(ft, R.id.bottomsheet);
                bottomSheetFragment.setFolders(albumList, folderName, fromVideo);
                bottomSheetVisible = true;
                if (folderIcon != null) folderIcon.setScaleY(-1.0f);
                // Added on every show; on dismissal it clears the flag, restores the icon and
                // clears the dialog's cache.
                bottomSheet.addOnSheetDismissedListener(new OnSheetDismissedListener() {

                    @Override
                    public void onDismissed(BottomSheetLayout layout) {
                        bottomSheetVisible = false;
                        if (folderIcon != null) folderIcon.setScaleY(1.0f);
                        if (bottomSheetFragment != null) bottomSheetFragment.clearCache();
                    }
                });
                break;
            case "frag_guide":
                // The guide is built once; its container consumes every touch, advancing one step
                // per touch, and drops its touch listener once advanceStep returns true.
                if (guideFragment == null) {
                    final RelativeLayout parent = (RelativeLayout) findViewById(R.id.ly_fragment_guide);

                    guideFragment = new GuideFragment();
                    guideFragment.setListener(new GuideFragment.Listener() {
                        @Override
                        public void onFinished(boolean onDestroy) {
                            if (parent != null) {
                                parent.setVisibility(View.GONE);
                            }
                        }
                    });
                    guideFragment.setStep(GuideFragment.GuideStep.ALBUM_CHOOSE_DIRECTORY);

                    parent.setVisibility(View.VISIBLE);
                    parent.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (guideFragment != null) {
                                if (guideFragment.advanceStep()) {
                                    guideVisible = false;
                                    parent.setOnTouchListener(null);
                                }
                            }
                            return true;
                        }
                    });
                    // commitNow attaches the guide before guideVisible is set.
                    getSupportFragmentManager().beginTransaction().replace(R.id.ly_fragment_guide, guideFragment, tag).commitNowAllowingStateLoss();

                    guideVisible = true;
                }
                break;
        }

    }

    /**
     * Switches to the named folder and reloads, with allItems true for the all-photos label.
     */
    public void setAlbumName(int albumID, String name) {

        Logger.log("name : " + name);
        this.folderName = name;
        reloadAlbums(name.equals(MediaLoader.ALL_PHOTOS_LABEL));

    }

    /**
     * Only user rotations are forwarded: to the edit screen when it counts as open, and to the
     * grid's video items.
     */
    @Override
    protected void onRotationApplied(int degrees, int animDuration, int delay, float targetRotation, boolean isAppliedByUser) {

        if (isAppliedByUser) {
            if (showInsufficientStorageAlert()) {
                editFragment.rotateViews(targetRotation);
            }

            if (gridFragment != null) {
                gridFragment.rotateVideoItems(targetRotation);
            }
        }

    }

    /**
     * Called from onCreate: finds loadingBar before the first reload so it can be shown, runs that
     * reload with allItems false, and commits a new AlbumPageFragment as the grid.
     */
    protected void showClearStorageAlert() {
        if (mediaItems == null) {
            mediaItems = new ArrayList<MediaItem>();
        }
        loadingBar = (ProgressBar) findViewById(R.id.loading);

        reloadAlbums(false);

        gridFragment = AlbumPageFragment.newInstance();

        // Opened for a given image, the grid list starts fully transparent; back from edit mode
        // restores alpha 1.
        if (activeImageId != -1) {
            gridFragment.setListAlpha(0.0f);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.ly_grid_album, gridFragment, "frag_grid_album").commit();

        gridFragment.setScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // At rest the listener frees memory: Glide's cache is cleared and trimmed at level
                // 10, then MemoryUtils.releaseMemory runs; any other state, including -1, does
                // nothing here.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.get(getApplicationContext()).clearMemory();
                    Glide.get(getApplicationContext()).trimMemory(10);
                    MemoryUtils.releaseMemory();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Detail-open test: the detail exists and is visible or folderFragmentShown is set.
     */
    protected boolean showMoveToExternalAlert() {
        return detailFragment != null && (detailFragment.isVisible() || folderFragmentShown);
    }

    /**
     * Edit-open test: the edit fragment exists and is visible or editVisible is set.
     */
    protected boolean showInsufficientStorageAlert() {
        return editFragment != null && (editFragment.isVisible() || editVisible);
    }

    /**
     * Folder-sheet-open test used by checkStoragePath to toggle the sheet.
     */
    protected boolean unregisterMediaReceiver() {
        return bottomSheetFragment != null && (bottomSheetFragment.isVisible() || bottomSheetVisible);
    }


    /**
     * Only updates the folder title; called after each grid setItems.
     */
    protected void showUpdateDialog() {

        folderText.setText(folderName);

    }


    /**
     * The folder button toggles the sheet: an open sheet is dismissed; otherwise folders load only
     * when albumList is empty, reusing the earlier list, and the sheet is shown at once while the
     * load runs. It returns early without a grid, after advancing any guide.
     */
    public void checkStoragePath() {

        if (isGuideShowing()) {
            guideFragment.advanceStep();
            guideVisible = false;
        }

        if (gridFragment == null) return;

        if (albumList == null) {
            albumList = new ArrayList<>();
        }

        if (unregisterMediaReceiver() && bottomSheet != null) {
            bottomSheet.dismissSheet();
        } else {
            if (albumList.size() == 0) {
                if (albumLoader == null) {
                    albumLoader = new MediaLoader(AlbumActivity.this);
                }
                albumLoader.setArrayClass(LabelItem.class);
                albumLoader.setItems(albumList);
                // Videos when launched for video or when showImages is false, images otherwise.
                albumLoader.setMediaType(fromVideo || !showImages ? MediaLoader.MediaType.VIDEOS : MediaLoader.MediaType.IMAGES);
                albumLoader.setDoneListener(new MediaLoader.DoneListener() {
                    @Override
                    public void onDone() {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.INVISIBLE);
                        }

                        if (unregisterMediaReceiver()) {
                            bottomSheetFragment.setFolders(albumList, folderName, fromVideo);
                        }

                        // Fewer than three folders lower the peek to a fifth of the screen height;
                        // otherwise it is a third.
                        if (albumList != null && (albumList.size() < 3)) {
                            bottomSheet.setPeekSheetTranslation(DisplayConstants.screenSize.y / 5);
                        } else {
                            bottomSheet.setPeekSheetTranslation(DisplayConstants.screenSize.y / 3);

                        }

                    }
                });

                albumLoader.loadFolders();
            }

            showFragment("frag_folder", false);
        }


    }


    /**
     * Starts a delete unless one is running or the album was released. Below Android R, when the
     * detail is shown, its current item is taken out of the detail first and marked selected, so
     * the task's selected scan deletes it with any other selected items; on R and later the task
     * takes the detail's current item itself.
     */
    public void deleteCurrentItem() {
        if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) return;
        if (mediaItems == null) return;


        if (showMoveToExternalAlert()) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
                MediaItem mi = detailFragment.removeCurrentItem();
                if (mi != null && mi instanceof AlbumGridItem) {
                    ((AlbumGridItem)mi).selected = true;
                }
            }
        }

        new DeleteImagesTask(this).execute();
    }

    /**
     * Rebinds the grid cells; a running delete rebuilds the grid again when it ends.
     */
    public void refreshAlbum() {
        if (gridFragment != null) gridFragment.reload();
    }


    /**
     * Handles a grid tap and returns false on every path. Taps are ignored during a delete or
     * while clicks are blocked; an item flagged by isThumbnailSize shows album_check_size, and
     * itemId -1 is ignored. Outside selection mode a picker launch returns the item and finishes,
     * otherwise the detail opens at this position; in selection mode the tap toggles selected.
     */
    @Override
    public boolean onGridItemClick(int position) {
        if (progressLayout != null && progressLayout.isShown()) return false;
        if (!isClickable()) return false;

        if (gridFragment == null) return false;
        MediaItem mm = gridFragment.getItem(position);

        if (mm instanceof AlbumGridItem && isThumbnailSize(((AlbumGridItem) mm).filePath)) {
            showToastMessage(getResources().getString(R.string.album_check_size),700,false);
            return false;
        }

        if (mm != null) {
            if (mm instanceof AlbumGridItem && ((AlbumGridItem) mm).getItemId() == -1) {
                return false;
            }
        }


        if (!gridFragment.isEnabled()) {
            if (isImageGetIntent) {
                if (mm != null && mm instanceof AlbumGridItem) {
                    if (editFragment != null) {
                        editFragment.releaseGpuImage();
                    }
                    Intent result = new Intent();
                    // The returned URI comes from the Files collection for either media type.
                    result.setData(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ((AlbumGridItem) mm).itemId));
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }
            } else {
                if (mm != null && mm instanceof AlbumGridItem) {

                    // Glide memory is cleared and trimmed at level 60 before the detail opens.
                    detailPosition = position;
                    Glide.get(getApplicationContext()).clearMemory();
                    Glide.get(getApplicationContext()).trimMemory(60);
                    showFragment("frag_album_detail", false);
                }
            }
        } else {
            if (mm != null && mm instanceof AlbumGridItem) {
                AlbumGridItem item = (AlbumGridItem) mm;
                // The grid fragment is told of the change before the flag flips, then the cell is
                // redrawn.
                if (item.selected) {
                    gridFragment.removeItem(position);
                    item.selected = false;
                } else {
                    gridFragment.handleAllGranted(position);
                    item.selected = true;
                }
                gridFragment.refreshItem(position);
            }
        }
        return false;
    }

    /**
     * Shows loaded content: a non-empty list goes to the grid; an empty one shows the empty text
     * and either an empty named folder or, for all photos, a hidden grid. It then hides the
     * loading bar, opens the detail for the launch image if one was given, and re-enables clicks
     * 500 ms later through the handler.
     */
    protected void refreshContent() {
        if (mediaItems == null) return;

        if (mediaItems.size() > 0) {
            if (gridFragment != null) {
                gridFragment.setItems(mediaItems);
                showUpdateDialog();
            }
            if (emptyText != null)emptyText.setVisibility(View.INVISIBLE);
        } else {
            if (folderName != null && !folderName.equals(MediaLoader.ALL_PHOTOS_LABEL)) {
                if (gridFragment != null) {
                    gridFragment.setItems(mediaItems);
                    showUpdateDialog();
                }
            } else {
                if (gridFragment != null) {
                    gridFragment.hideFragment();
                }
            }
            if (emptyText != null) emptyText.setVisibility(View.VISIBLE);
        }
        if (loadingBar != null && loadingBar.getVisibility() == View.VISIBLE)
            loadingBar.setVisibility(View.INVISIBLE);

        if (activeImageId != -1) {
            if (gridFragment != null && gridFragment.getItems() != null) {
                for (int i = 0; i < mediaItems.size(); i++) {
                    MediaItem mi = mediaItems.get(i);
                    if (mi != null && mi instanceof AlbumGridItem) {
                        AlbumGridItem ai = (AlbumGridItem) mi;
                        if (ai.itemId == activeImageId) {
                            // The index is taken from gridFragment.getItems(), not from
                            // mediaItems.
                            detailPosition = gridFragment.getItems().indexOf(mi);
                            showFragment("frag_album_detail", false);
                            break;
                        }
                    }
                }
            }
        }
        if (handler != null)
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    setClickable(true);
                }
            }, 500);
    }

    /**
     * Writes the given date into the item being edited, then reloads the grid and refreshes a
     * shown detail.
     */
    public void updateImageDate(long date) {

        // Only the first AlbumGridItem whose filePath equals AppState.imagePath gets the new
        // date. Nothing changes when imagePath is null.
        if (AppState.imagePath != null) {
            for (int i = 0; i < mediaItems.size(); i++) {
                MediaItem item = mediaItems.get(i);
                if (item instanceof AlbumGridItem) {
                    AlbumGridItem agi = (AlbumGridItem) item;
                    if (agi.filePath.equals(AppState.imagePath)) {
                        // Stored as a decimal string, 12345 becoming "12345", the form
                        // saveLastDate parses back.
                        agi.dateModified = String.valueOf(date);
                        Logger.log("data update!!!! " + date);
                        break;
                    }
                }
            }
            if (gridFragment != null) {
                gridFragment.reload();
            }
        }
        // The detail is refreshed even when imagePath is null.
        if (showMoveToExternalAlert()) {
            detailFragment.notifyChanged();
        }

        Logger.log("");
    }
}
