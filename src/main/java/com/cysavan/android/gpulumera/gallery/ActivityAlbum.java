/*
 * Adds media loading and a combined detail-pager and editor flow to the album screen. loadAlbums
 * builds a MediaLoader over the shared mediaItems list, bounded by a date limit read from
 * preferences and limited to one bucket unless reloadAll is set. Progress is reported to the
 * handler as message 10, and completion goes to refreshContent and the caller's callback.
 * resetSelection loads more items once at least 90 are loaded and the loader has more. Showing
 * "frag_album_detail" opens the pager on a trimmed copy of the grid items. Its listeners then copy
 * the current page's path, id, name and folder into AppState and pass its bitmap or URI to the
 * editor fragment.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentTransaction;

import app.ui.base.util.DebugLog;
import app.config.MediaLoader;
import app.filter.ui.AppState;

import com.elvaren.android.pictail.sub1.R;
import com.cysavan.android.gpulumera.ui.directory.DirectoryChooserFragment;
import com.elvaren.base.ui.adapter.items.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityAlbum extends AlbumActivity implements DirectoryChooserFragment.DirectoryChooserListener {

    /**
     * Returns without doing anything when there is no loader, the loader has nothing more, or
     * fewer than 90 items are loaded. For example, 60 loaded items stop here, while 90 items with
     * more waiting run the loader again in CONTINUE mode on the same list.
     */
    public void resetSelection() {
        // load more items
        if (this.albumLoader == null) {
            return;
        }
        if (!this.albumLoader.hasMore()) {
            return;
        }

        if (this.mediaItems == null || this.mediaItems.size() < 90) {
            return;
        }

        albumLoader.setArrayClass(AlbumGridItem.class);
        albumLoader.setItems(mediaItems);
        albumLoader.setLoadMode(MediaLoader.LoadMode.CONTINUE);
        // Videos are loaded in video mode or when images are off; otherwise images are loaded.
        albumLoader.setMediaType((fromVideo || !showImages) ? MediaLoader.MediaType.VIDEOS : MediaLoader.MediaType.IMAGES);

        // Progress is ignored here. When the load completes, the grid gets the list and
        // showUpdateDialog runs, but only while the grid fragment exists.
        albumLoader.setProgressListener(new MediaLoader.ProgressListener() {
            @Override
            public void onProgress() {
            }

            @Override
            public void onComplete() {
                if (gridFragment != null) {
                    gridFragment.setItems(mediaItems);
                    showUpdateDialog();
                }
            }
        });
        albumLoader.load();
    }

    @Override
    public void loadAlbums(boolean reloadAll, final AlbumLoadCallback callback) {
        super.loadAlbums(reloadAll, callback);
        // The limit is chosen in this order: the stored last date for the current mode
        // ("lastVideoDate2" or "lastImageDate2"), then "defDate2" when that is -1, then
        // Long.MAX_VALUE. With no preferences at all, or no keys stored, the value is
        // Long.MAX_VALUE.
        long defaultLastMediaDate = Long.MAX_VALUE;
        long lastMediaDate = defaultLastMediaDate;
        if(preferences != null) {
            lastMediaDate = fromVideo ? preferences.getLong("lastVideoDate2", -1) : preferences.getLong("lastImageDate2", -1);
            if (lastMediaDate == -1) lastMediaDate = preferences.getLong("defDate2", defaultLastMediaDate);
        }
        // The two branches are the same except that the else branch also limits the load to the
        // bucket named folderName.
        if (reloadAll) {
            albumLoader = new MediaLoader(this);
            albumLoader.setArrayClass(AlbumGridItem.class);
            albumLoader.setItems(mediaItems);
            albumLoader.setSizeLimit(lastMediaDate);
            albumLoader.setMediaType((fromVideo || !showImages) ? MediaLoader.MediaType.VIDEOS : MediaLoader.MediaType.IMAGES);

            albumLoader.setProgressListener(new MediaLoader.ProgressListener() {
                @Override
                public void onProgress() {
                    // Each progress step sends message 10, and it is skipped when there is no
                    // handler.
                    if (handler != null) {
                        handler.sendEmptyMessage(10);
                    }
                }

                @Override
                public void onComplete() {
                    refreshContent();
                    if (callback != null) {
                        callback.onLoaded();
                    }
                }
            });
            albumLoader.load();
        } else {
            albumLoader = new MediaLoader(this);
            albumLoader.setArrayClass(AlbumGridItem.class);
            albumLoader.setItems(mediaItems);
            albumLoader.setSizeLimit(lastMediaDate);
            albumLoader.setBucketName(folderName);
            albumLoader.setMediaType((fromVideo || !showImages) ? MediaLoader.MediaType.VIDEOS : MediaLoader.MediaType.IMAGES);

            albumLoader.setProgressListener(new MediaLoader.ProgressListener() {
                @Override
                public void onProgress() {
                    if (handler != null) {
                        handler.sendEmptyMessage(10);
                    }
                }

                @Override
                public void onComplete() {
                    refreshContent();
                    if (callback != null) {
                        callback.onLoaded();
                    }
                }
            });
            albumLoader.load();
        }
    }

    @Override
    protected void showFragment(String TAG, boolean addToBack) {
        // The base class handles its own tags first, and only the detail tag is handled below.
        super.showFragment(TAG,addToBack);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (TAG) {
            case "frag_album_detail": {
                List<MediaItem> tempItems = this.gridFragment.getItems();
                // A copy is made so that trimming it leaves the grid's own list unchanged.
                ArrayList<MediaItem> tempList = new ArrayList<>(tempItems);
                // Drop the last item unless it has content
                DebugLog.Logger.log("remove before "+tempItems.size()+" "+tempList.size());
                // count is the last index. An empty list gives -1, which skips everything below,
                // so the pager is not shown.
                int count = tempList.size() - 1;
                if (count >= 0) {
                    // Only the last item is checked; if it has no content, it is dropped from the
                    // copy that the pager gets.
                    if (!tempList.get(count).hasContent())
                        tempList.remove(count);

                    DebugLog.Logger.log("remove after "+tempItems.size()+" "+tempList.size());

                    MediaItem current = tempItems.get(detailPosition);
                    // If the tapped item was the trailing one that was just removed, indexOf
                    // returns -1.
                    detailPosition = tempList.indexOf(current); // Map the position onto the trimmed list

                    // The pager is built and given its data only once. Later calls show it again
                    // if it is hidden, but do not replace its list or position.
                    if (detailFragment == null) {
                        detailFragment = new AlbumDetailFragment();

                        detailFragment.setTapListener(new AlbumDetailFragment.TapListener() {
                            @Override
                            public void onViewTapped(boolean showBars) {
                                // A tap on the photo only zooms and pans it (the album has no
                                // bars to hide); it does not close the editor or the pager.
                            }
                        });

                        detailFragment.setPageListener(new AlbumDetailFragment.PageListener() {
                            @Override
                            public void onPageChanged(boolean inEdit, int outputCounter, String albumName, String outputPrefix, String albumFolder, int targetPos) {
                                // A page with no target index or no file path changes nothing.
                                if(targetPos == -1 || outputPrefix == null)
                                    return;

                                // Searches mediaItems from targetPos onward for the first
                                // AlbumGridItem whose file path equals outputPrefix. For example,
                                // with targetPos 5 and a match at 7, detailPosition becomes 7;
                                // with no match it stays as it was.
                                int position = -1;
                                for (int i = targetPos; i < mediaItems.size(); ++i) {
                                    if (mediaItems.get(i) instanceof AlbumGridItem) {
                                        if (outputPrefix.equals(((AlbumGridItem) mediaItems.get(i)).getFilePath())) {
                                            position = i;
                                            break;
                                        }
                                    }
                                }
                                if (position > -1)
                                    detailPosition = position;

                                // In edit mode both branches store the same AppState values, with
                                // albumFolder used for both dateTaken and currentAlbumPath. The
                                // editor is only updated when showInsufficientStorageAlert()
                                // returns true: it hides its GPU image and gets the page bitmap
                                // from handleAllGranted when that bitmap is usable.
                                if (inEdit) {
                                    pendingDetailBack = false;
                                    inEditMode = false;
                                    if(showInsufficientStorageAlert()) {
                                        AppState.imageUri = Uri.parse("file://" + outputPrefix);
                                        AppState.imageId = outputCounter;
                                        AppState.imagePath = outputPrefix;
                                        AppState.imageName = albumName;
                                        AppState.dateTaken = albumFolder;
                                        AppState.currentAlbumPath = albumFolder;
                                        editFragment.hideGpuImage();

                                        if (detailFragment != null) {
                                            Bitmap bitmap = detailFragment.handleAllGranted(targetPos);

                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                DebugLog.Logger.log("morgan current image resize set : " + bitmap.getWidth() + " " + bitmap.getHeight());
                                                editFragment.onBitmapPrepared(bitmap);

                                            }
                                        }
                                    }
                                    else {
                                        AppState.imageUri = Uri.parse("file://" + outputPrefix);
                                        AppState.imageId = outputCounter;
                                        AppState.imagePath = outputPrefix;
                                        AppState.imageName = albumName;
                                        AppState.dateTaken = albumFolder;
                                        AppState.currentAlbumPath = albumFolder;
                                    }
                                } else {
                                    // Outside edit mode, the item at detailPosition is turned into
                                    // a MediaStore Files content URI built from its itemId. A
                                    // durationSeconds above -1 marks a video: for example 12 means
                                    // video, and -1 means image.
                                    boolean isVideo = false;
                                    MediaItem mediaItem = mediaItems.get(detailPosition);

                                    if (mediaItem instanceof AlbumGridItem) {
                                        Uri uri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), ((AlbumGridItem) mediaItem).itemId);
                                        int mediaType = ((AlbumGridItem) mediaItem).durationSeconds > -1L ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
                                        isVideo = (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
                                        // The editor gets the URI only when
                                        // showMoveToExternalAlert() returns true.
                                        if(showMoveToExternalAlert())
                                            editFragment.setVideo(uri,isVideo);
                                    }
                                }
                            }

                            @Override
                            public void onImageLoaded(int targetPos, Bitmap bitmap, AlbumGridItem albumGridItem) {
                                // A bitmap is accepted only when the page it was loaded for is
                                // still the current one, so late loads for pages already swiped
                                // past are dropped. Both alert checks must also return true.
                                if ((showMoveToExternalAlert()) && (detailFragment.getCurrentPosition() == targetPos) && showInsufficientStorageAlert()) {
                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        if (albumGridItem != null) {
                                            AppState.imageUri = Uri.parse("file://" + albumGridItem.filePath);
                                            AppState.imageId = albumGridItem.itemId;
                                            AppState.imagePath = albumGridItem.filePath;
                                            AppState.imageName = albumGridItem.title;
                                            // Both AppState date fields get the item's
                                            // dateModified.
                                            AppState.currentAlbumPath = AppState.dateTaken = albumGridItem.dateModified;
                                        }

                                        DebugLog.Logger.log("morgan current image resize set : " + bitmap.getWidth() + " " + bitmap.getHeight());
                                        editFragment.onBitmapPrepared(bitmap);
                                    }
                                }
                            }
                        });

                        // The pager gets the trimmed list and the position mapped onto it.
                        detailFragment.setData(tempList, detailPosition);
                        fragmentTransaction.replace(R.id.ly_video_album_detail, detailFragment, TAG);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else if (detailFragment.isHidden()) {
                        fragmentTransaction.show(detailFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    // This is set whenever the list was not empty, whether the pager was just
                    // created, shown again or already visible.
                    folderFragmentShown = true;

                    if(gridFragment != null && gridFragment.getScrollListener() != null)
                        gridFragment.getScrollListener().onScrollStateChanged(null, -1);

                    // This re-enters the same override. There "frag_edit" goes to the base class
                    // and matches no case here, so the base class is what shows the editor.
                    if(current != null && current instanceof AlbumGridItem) {
                        showFragment("frag_edit", false);
                    }
                }


                break;
            }
        }
    }
}
