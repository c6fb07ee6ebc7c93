/*
 * Shows a list of media items as swipeable full-screen pages, where still images load through
 * Universal Image Loader into zoomable views and videos play on a TextureView through one shared
 * MediaPlayer. The caller hands over the list and a start index with setData before the view is
 * built. onCreateView then builds the pager and its adapter, and reports the first page to the
 * PageListener. Selecting a page starts or pauses video and notifies the listener, and removal,
 * jumps and refreshes go through the same list and adapter. The inner adapter keeps weak links to
 * each page's views and a per-position VideoState. Playback starts only once a page's surface
 * exists and the player reports it is prepared and its video size is known.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.cysavan.android.gpulumera.base.BaseTypefaceOwner;
import com.cysavan.android.gpulumera.ui.InfoDialog;
import com.cysavan.android.gpulumera.ui.ViewPagerWithLock;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.adapter.items.MediaItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import app.config.RemoteConfigManager;
import app.edit.fragment.EditFragment.PagerListener;
import app.filter.ui.AppState;
import app.ui.base.BaseApplication;
import app.ui.fragment.DisplayConstants;
import app.ui.base.util.MemoryUtils;
import app.ui.base.util.ViewUtils;
import app.ui.base.util.DebugLog.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AlbumDetailFragment extends BaseTypefaceOwner {
    // 상태에 따라 위아래 컨트롤 숨김/보임 되는 리스너
    public interface TapListener {
        /**
         * Only called with false in this class, when a loaded image is tapped.
         */
        void onViewTapped(boolean visible);
    }

    // Page 선택 변경시 etc...
    public interface PageListener {
        /**
         * Fired on page selection, by setupPager for the starting page, and by notifySelected and
         * moveTo; when the item is not an AlbumGridItem the defaults itemId -1, null path and
         * empty title and date are sent and isImage stays true.
         */
        void onPageChanged(boolean isImage, int itemId, String title, String path, String date, int position);
        /**
         * Called after an image page's bitmap finishes loading; item is null when the position no
         * longer falls inside dataList or holds another MediaItem type.
         */
        void onImageLoaded(int currentPosition, Bitmap bitmap, AlbumGridItem item);
    }

    private PageListener pageListener = null;
    private TapListener tapListener = null;
    private ImageLoader imageLoader;
    /**
     * Paging on this pager is locked and unlocked by playbackCallback.
     */
    private ViewPagerWithLock viewPager;
    /**
     * Created in setupPager, so it stays null until the view is built and every caller checks it
     * first.
     */
    private MediaPagerAdapter pagerAdapter;
    /**
     * Created once on the first hide and reused after that, together with its listener below.
     */
    private  Animation slideDownAnimation;
    private   Animation.AnimationListener animationListener;
    private DisplayImageOptions displayOptions;
    /**
     * Root view inflated in onCreateView; showView and animateHide use it without a null check, so
     * they need the view to exist.
     */
    private View contentView;
    /**
     * Holds the very list passed to setData or setItems, not a copy, so clearing or removing here
     * changes the caller's list too.
     */
    private ArrayList<MediaItem> dataList;
    /**
     * Index into dataList for the shown page, written by setData, moveTo and the adapter's
     * setPrimaryItem.
     */
    private int currentPosition;
    /**
     * Set by removeCurrentItem when the removed item was a video; onSurfaceTextureAvailable reads
     * it, clears it and starts playback on the active page.
     */
    private boolean needsVideoPlay;
    /**
     * Kept so showContentInfo does not open a second dialog while one is still showing.
     */
    private InfoDialog infoDialog;

    /**
     * Slides the content view down and leaves it INVISIBLE when the animation ends; the animation
     * and its listener are built once on the first call.
     */
    private void animateHide() {
        if(slideDownAnimation == null){
            slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        }

        if(animationListener == null){
            animationListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The finished animation is cleared first, so the view is hidden in its
                    // laid-out place and not in the slid state.
                    contentView.clearAnimation();
                    contentView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            };
            slideDownAnimation.setAnimationListener(animationListener);
        }

        // The view is made visible before the animation starts, because an invisible view draws
        // nothing and the slide would not be seen.
        contentView.setVisibility(View.VISIBLE);
        contentView.startAnimation(slideDownAnimation);
    }

    public ArrayList<MediaItem> getDataList() {
        return dataList;
    }

    /**
     * Hands out the PagerListener that locks paging on onLoadStart and unlocks it on onUpdate.
     */
    public PagerListener getPlaybackCallback() {
        return playbackCallback;
    }

    /**
     * Always returns false after calling removeFragment.
     */
    public boolean handleBack() {
        removeFragment();
        return false;
    }

    /**
     * Opens an info dialog for the current item. It does nothing when there is no list, when the
     * index is out of range, when a dialog is already showing, or when the item is not an
     * AlbumGridItem.
     */
    public void showContentInfo() {
        if(dataList == null) {
            return;
        }
        if(currentPosition >= dataList.size() || currentPosition < 0) {
            return;
        }
        if(infoDialog != null && infoDialog.isShowing()) {
            return;
        }
        final MediaItem item = dataList.get(currentPosition);
        if(item instanceof AlbumGridItem) {
            AlbumGridItem gridItem = (AlbumGridItem) item;
            // The third argument is true for videos, since a durationSeconds above -1 marks a
            // video.
            infoDialog = new InfoDialog(getActivity(), gridItem.filePath, gridItem.durationSeconds > -1);
            infoDialog.show();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug("");

        // contentView was set in onCreateView, which runs before this callback.
        showView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();
        // Images are neither cached in memory nor on disk, are scaled exactly, decoded as
        // ARGB_8888 and turned by their EXIF orientation; an empty URI or a failed load shows a
        // transparent drawable, and loaded images fade in over 300 ms.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.transparent)
                .showImageOnFail(R.drawable.transparent)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("");
        View view = inflater.inflate(R.layout.fragment_album_detail, container, false);
        setupPager(view);
        return view;
    }

    @Override
    public void onDestroy() {
        Logger.debug("");

        // Stops and frees the player and lets go of all registered page views before the list is
        // emptied.
        if(pagerAdapter != null) {
            pagerAdapter.releaseResources();
        }

        if(imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
        }

        if(dataList != null) {
            // This empties the list object passed to setData, which any other holder of that list
            // also sees.
            dataList.clear();
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug("");
        ViewUtils.releaseView(contentView);
        MemoryUtils.release();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug(hidden + " " + (AppState.lastBitmap != null) + " " + (AppState.lastBitmap != null && ! AppState.lastBitmap.isRecycled()));

        // Showing only makes the view visible again; hiding slides it out through animateHide.
        if(!hidden) {
            showView();
        } else {
            animateHide();
        }
    }

    @Override
    public void onPause() {
        if(pagerAdapter != null) {
            // Pauses only when the active page's video has all three VideoState flags set.
            pagerAdapter.pauseVideo();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("");

        // Restarts video only if pauseVideo marked it paused. Example: onPause pauses, so paused
        // is true; onStop then stops, so stopped is true; here resumeVideo prepares the player
        // again and then starts it.
        if(pagerAdapter != null) {
            pagerAdapter.resumeVideo();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug("");
    }

    @Override
    public void onStop() {
        if(pagerAdapter != null) {
            // Marks that the next surface that appears for the active page must prepare the player
            // again, because stopping leaves it unusable until it is prepared anew.
            pagerAdapter.markSurfaceNeeded();
            pagerAdapter.stopVideo();
        }
        super.onStop();
    }

    /**
     * Makes the content view visible.
     */
    public void showView() {
        contentView.setVisibility(View.VISIBLE);
    }

    /**
     * refresh pager pages
     */
    public void notifyChanged() {
        // getItemPosition returns POSITION_NONE, so this rebuilds every live page, not only the
        // ones whose data changed.
        if(pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * View Pager Setup
     */
    private void setupPager(View view) {
        // Without an activity the adapter cannot get a LayoutInflater, so the pager is left
        // unbuilt and contentView stays null.
        if (getActivity() == null) {
            Logger.debug("start get acitivity is null");
            return;
        }
        Logger.debug("start");

        // attach view pager
        contentView = view;
        viewPager = (ViewPagerWithLock) view.findViewById(R.id.pager);
        // view pager set adapter
        pagerAdapter = new MediaPagerAdapter();
        // Marks the starting page as the active video position. surfaceNeeded starts out true, so
        // when that page's TextureView gets its surface, onSurfaceTextureAvailable prepares the
        // player there.
        pagerAdapter.setVideoPosition(currentPosition);

        // Adds a 10 pixel gap between neighbouring pages.
        viewPager.setPageMargin(10);

        // Paging is free; playbackCallback locks it while the editor loads its image
        // (onLoadStart) and unlocks it when the editor returns to the pager (onUpdate).
        viewPager.setAdapter(pagerAdapter);
        // The page change listener is registered after this jump, so no onPageSelected arrives for
        // the starting page; the block below sends that first event by hand.
        viewPager.setCurrentItem(currentPosition);
        // page change listener
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Logger.debug("" + position);
                int itemId = -1;
                String path = null;
                String title = "";
                String date = "";
                boolean isImage = true;

                // A position past the end of the list keeps the defaults and is reported as an
                // image.
                if(dataList != null && position < dataList.size()) {
                    final MediaItem item = dataList.get(position);
                    if(item instanceof AlbumGridItem) {
                        itemId = ((AlbumGridItem) item).itemId;
                        path = ((AlbumGridItem) item).filePath;
                        title = ((AlbumGridItem) item).title;
                        date = ((AlbumGridItem) item).dateModified;
                        isImage = ((AlbumGridItem) item).durationSeconds == -1;
                    }
                }

                // start playback when a video page is selected
                if(!isImage) {
                    if(pagerAdapter != null) {
                        // playVideo resets the shared player and prepares it on this page's
                        // surface.
                        pagerAdapter.playVideo(position);
                    }
                } else if(pagerAdapter != null) {
                    pagerAdapter.pauseVideo();
                    // Making the image page the active position means later pauseVideo,
                    // resumeVideo and stopVideo calls find no VideoState for it and do nothing.
                    pagerAdapter.setVideoPosition(position);
                }
                // notify the listener of the selected page
                if(pageListener != null) {
                    pageListener.onPageChanged(isImage, itemId, title, path, date, position);
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // view pager will start set data
        if(dataList != null) {
            // currentPosition must be a valid index here, because get is not range-checked.
            final MediaItem item = dataList.get(currentPosition);
            boolean isImage = true;
            String path = null;
            String title = "";
            String date = "";
            int itemId = -1;

            if(item instanceof AlbumGridItem) {
                long durationSeconds = ((AlbumGridItem) item).durationSeconds;
                itemId = ((AlbumGridItem) item).itemId;
                title = ((AlbumGridItem) item).title;
                path = ((AlbumGridItem) item).getFilePath();
                date = ((AlbumGridItem) item).dateModified;
                if (durationSeconds > -1) {
                    isImage = false;
                }
            }
            // first issue page change event when current view pager load
            if(pageListener != null) {
                pageListener.onPageChanged(isImage, itemId, title, path, date, currentPosition);
            }
        } else {
            Logger.debug("Error : mDataList is null");
            return;
        }

        Logger.debug("end");
    }

    private void deleteItem(final int position) {
        Logger.log("TAG", "!!! delete : " + position);
        // Returns at once for an index outside the list.
        if(position < 0 || position >= dataList.size()){
            return;
        }

        if(dataList.size() < 1) {
            return; // 삭제할 아이템없음.
        }

        // The release, removal and refresh run on the UI thread, since they touch the adapter and
        // pager; when already on the UI thread, runOnUiThread runs them at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(pagerAdapter != null) {
                    // Frees the page's views and drops its VideoState, so player callbacks for
                    // that position return early.
                    pagerAdapter.releaseItem(position);
                }

                dataList.remove(currentPosition);

                if(pagerAdapter != null) {
                    // With POSITION_NONE every page is rebuilt, so the pages after the removed one
                    // take their new indexes.
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Returns the bitmap shown on the given page, or null when there is no adapter or the page has
     * no loaded bitmap.
     */
    public Bitmap handleAllGranted(int position) {
        if(pagerAdapter != null) {
            return pagerAdapter.getPageBitmap(position);
        } else {
            return null;
        }
    }

    /**
     * Sends onPageChanged again for the given index without moving the pager. The parameter hides
     * the field, so the stored currentPosition is not changed.
     */
    public void notifySelected(int currentPosition) {
        int itemId = -1;
        String path = null;
        String title = "";
        String date = "";
        boolean isImage = true;

        if(dataList != null && currentPosition < dataList.size()) {
            final MediaItem item = dataList.get(currentPosition);
            if(item instanceof AlbumGridItem) {
                itemId = ((AlbumGridItem) item).itemId;
                path = ((AlbumGridItem) item).filePath;
                title = ((AlbumGridItem) item).title;
                date = ((AlbumGridItem) item).dateModified;
                isImage = ((AlbumGridItem) item).durationSeconds == -1;
            }
        }

        // Without a listener the values read above are dropped.
        if(pageListener != null) {
            pageListener.onPageChanged(isImage, itemId, title, path, date, currentPosition);
        }
    }

    /**
     * Setting the same adapter again makes the ViewPager drop and re-create its pages before
     * jumping to the index. Nothing happens before the view is built.
     */
    public void setCurrentPage(int currentPosition) {
        if(viewPager != null && pagerAdapter != null) {
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPosition);
        }
    }

    /**
     * Jumps to an index and reports it to the PageListener. As in setupPager, the index must be
     * valid because get is not range-checked.
     */
    public void moveTo(int position) {
        currentPosition = position;
        setCurrentPage(position);

        if(dataList != null) {
            final MediaItem item = dataList.get(currentPosition);
            boolean isImage = true;
            String path = null;
            String title = "";
            String date = "";
            int itemId = -1;

            if(item instanceof AlbumGridItem) {
                long durationSeconds = ((AlbumGridItem) item).durationSeconds;
                itemId = ((AlbumGridItem) item).itemId;
                title = ((AlbumGridItem) item).title;
                path = ((AlbumGridItem) item).getFilePath();
                date = ((AlbumGridItem) item).dateModified;
                if (durationSeconds > -1) {
                    isImage = false;
                }
            }

            if(pageListener != null) {
                pageListener.onPageChanged(isImage, itemId, title, path, date, currentPosition);
            }
        } else {
            Logger.debug("Error : mDataList is null");
        }
    }

    /**
     * Removes the shown item and returns it, or returns null for a missing or empty list. A
     * removed video sets needsVideoPlay, so playback starts on the page that takes its place once
     * that page's surface is ready.
     */
    public MediaItem removeCurrentItem() {
        if(dataList == null) {
            return null;
        }
        if(dataList.size() == 0) {
            return null;
        }

        needsVideoPlay = false;

        MediaItem item = dataList.get(currentPosition);

        if (item != null) {
            if (item instanceof AlbumGridItem) {
                if (((AlbumGridItem) item).durationSeconds > -1) {
                    needsVideoPlay = true;
                }
            }
        }

        // The removal happens in deleteItem through runOnUiThread, so the list may still hold the
        // item when this returns off the UI thread.
        deleteItem(currentPosition);

        return item;
    }

    /**
     * Uses the stored index, which setPrimaryItem keeps in step with the pager.
     */
    public MediaItem getCurrentItem() {
        if(dataList == null) {
            return null;
        }
        if(dataList.size() == 0) {
            return null;
        }

        return dataList.get(currentPosition);
    }

    public int getCurrentPosition() {
        // Reads the pager's own page once it exists and falls back to the stored index before
        // then.
        if(viewPager != null) {
            return viewPager.getCurrentItem();
        } else {
            return currentPosition;
        }
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public void setTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    /**
     * Must be called before the view is created, since setupPager reads the list and start index;
     * the list is kept by reference.
     */
    public void setData(ArrayList<MediaItem> data, int position) {
        dataList = data;
        currentPosition = position;

        Logger.debug("" + currentPosition);
    }

    /**
     * Needs a non-null list from an earlier setData, because the old list is cleared first; the
     * pager is not refreshed here, so call notifyChanged afterwards.
     */
    public void setItems(ArrayList<MediaItem> data) {
        dataList.clear();
        dataList = null;
        dataList = data;
    }


    /* PlaybackCallback callback */
    private PagerListener playbackCallback = new PagerListener() {
        // onUpdate lets the user swipe between pages again; onLoadStart locks paging.
        private void lockPager() {
            // No-op before the view is built.
            if(viewPager != null) {
                viewPager.lock();
            }
        }

        @Override
        public void onLoadStart() {
            lockPager();
        }

        @Override
        public void onUpdate() {
            // Like lockPager, does nothing before the pager exists.
            if(viewPager != null) {
                viewPager.unlock();
            }
        }
    };

    /**
     * True only when the host application is a BaseApplication that reports BACKGROUND; without an
     * activity or with another Application type it returns false. The surface and player callbacks
     * use it to avoid starting playback in the background.
     */
    private boolean isInBackground()
    {
        if (getActivity() != null)
        {
            Application application = (getActivity()).getApplication();
            if ((application != null) && ((application instanceof BaseApplication)))
            {
                BaseApplication.LifecycleState appState = ((BaseApplication)application).getLifecycleState();
                if ((appState != null) && (appState == BaseApplication.LifecycleState.BACKGROUND)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Image & Video Adapter for View Pager
     */
    private class MediaPagerAdapter extends PagerAdapter implements TextureView.SurfaceTextureListener {
        /**
         * Maps page position to page view; it is the only way the adapter finds a page's
         * TextureView or ImageView, and an entry whose view was collected yields null.
         */
        private SparseArray<WeakReference<View>> viewsByPosition; // must have weak referencing to avoid leaking activity
        private android.view.LayoutInflater inflater;
        /**
         * One player shared by all video pages; preparing a new page releases the previous player.
         */
        private MediaPlayer mediaPlayer;
        /**
         * Entries are created only in onSurfaceTextureAvailable; onPrepared and onVideoSizeChanged
         * update an entry only if one exists, and pause, resume and stop act only when all three
         * flags are set.
         */
        private SparseArray<VideoState> stateByPosition;
        /**
         * While true, the next surface that appears for activePosition prepares the player on it;
         * onStop sets it again through markSurfaceNeeded.
         */
        private boolean surfaceNeeded = true; // for first video item
        /**
         * Position whose video the player serves; -1 until setVideoPosition or playVideo sets it,
         * and it may point to an image page.
         */
        private int activePosition = -1;
        private boolean paused = false;
        /**
         * True after stopVideo, meaning the player must be prepared again before resumeVideo can
         * start it.
         */
        private boolean stopped = false;
        /**
         * The Surface given to the player; it is released when a different one replaces it and in
         * releasePlayer.
         */
        private Surface playerSurface;

        /**
         * Per-page readiness flags: surfaceReady from the texture callback, prepared from the
         * player, sizeKnown from the first non-zero video size.
         */
        class VideoState {
            public boolean sizeKnown;
            public boolean prepared;
            public boolean surfaceReady;
        }

        /**
         * Needs an attached activity for its inflater; setupPager checks for one before creating
         * the adapter.
         */
        public MediaPagerAdapter() {
            viewsByPosition = new SparseArray<WeakReference<View>>();
            stateByPosition = new SparseArray<MediaPagerAdapter.VideoState>();
            inflater = getActivity().getLayoutInflater();
        }

        // destroy page
        @Override
        public void destroyItem(View container, int position, Object object) {
            // instantiateItem can return null for pages it could not build, so there is nothing to
            // remove.
            if(object == null) {
                return;
            }
            View view = (View)object;

            // release view from bitmap draw
            releaseItem(position);
            // Clears the PhotoViewAttacher that image pages store as the view's tag.
            view.setTag(null);
            ((ViewPager) container).removeView(view);
        }

        @Override
        public int getItemPosition(Object object) {
            // No page is ever kept in place, so each notifyDataSetChanged destroys and re-creates
            // every live page, which keeps indexes right after a deletion.
            return POSITION_NONE;
        }

        // page total count
        @Override
        public int getCount() {
            // No list yields zero pages.
            if(dataList != null) {
                return dataList.size();
            } else {
                return 0;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the page key.
            return view.equals(object);
        }

        // set current page
        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            // ViewPager calls this often; the fragment's currentPosition follows the shown page
            // and stays put when the page is unchanged or when no view was built for it.
            Logger.verbose("setPrimaryItem : " + position);
            if(position == currentPosition) {
                return;
            }
            if(object == null || container == null) {
                return;
            }

            currentPosition = position;
        }

        // create specific page
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Builds a video page for items with durationSeconds above -1 and an image page
            // otherwise; positions outside the list and items that are not AlbumGridItem yield
            // null.
            View view = null;
            if(dataList == null || position >= dataList.size()) {
                return view;
            }

            final MediaItem item = dataList.get(position);
            AlbumGridItem gridItem = item instanceof AlbumGridItem ? (AlbumGridItem)item : null;
            if(gridItem == null) {
                return null;
            }

            // if current item is video
            if(gridItem.durationSeconds > -1) {
                View videoWrapper = inflater.inflate(R.layout.item_pager_video, container, false);
                // TextureView
                final TextureView textureView = (TextureView)videoWrapper.findViewById(R.id.surface);
                final ImageView playPause = (ImageView)videoWrapper.findViewById(R.id.img_control_play_pause);
                // Videos are fitted to the screen width or to the height left after removing
                // DisplayConstants.heightPx.
                int screenWidth = DisplayConstants.screenSize.x;
                int screenToolbarHeight = DisplayConstants.screenSize.y - DisplayConstants.heightPx;

                // The item's thumbSize and count serve as the video's width and height, and its
                // position field as a rotation in degrees.
                int mThumbWidth = gridItem.thumbSize;
                int mThumbHeight = gridItem.count;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)textureView.getLayoutParams();

                int mNewVideoHeight= 0;
                int mOrientation = gridItem.position;
                // A rotation of 90 or 270 swaps width and height before fitting.
                if(mOrientation == 90 || mOrientation == 270){
                    int tmp = mThumbWidth;
                    mThumbWidth = mThumbHeight;
                    mThumbHeight = tmp;
                }

                // Example: a 1920x1080 video on a 1080-wide screen gets a ratio of 0.5625 and a
                // height of 607.5, which becomes 607 and then 608 after the odd-height step.
                if(mThumbWidth > mThumbHeight) { // wide
                    lp.width = screenWidth;
                    float ratio = mThumbHeight / (float)mThumbWidth;
                    float height = ratio * screenWidth;
                    lp.height = (int)height;
                    mNewVideoHeight = (int)height;
                    // to avoid odd number
                    if(mNewVideoHeight % 2 == 1){
                        lp.height += 1;
                    }
                } else if(mThumbWidth < mThumbHeight) { // narrow
                    lp.height = screenToolbarHeight;
                    mNewVideoHeight = screenToolbarHeight;
                    float ratio = mThumbWidth / (float) mThumbHeight;
                    float width = ratio * screenToolbarHeight;
                    lp.width = (int) width;
                    // to avoid odd number
                    if(mNewVideoHeight % 2 == 1){
                        lp.height += 1;
                    }
                } else { // square
                    // A square video takes the smaller of the usable width and height on both
                    // sides.
                    lp.width = lp.height = Math.min(screenWidth,
                            screenToolbarHeight);
                }

                Logger.debug("video size setting : " + position + " " +
                        gridItem.position + " " + mThumbWidth + " " + mThumbHeight + " " + lp.width + " " + lp.height + " ");

                textureView.setLayoutParams(lp);

                // The adapter listens to every video page's texture, so onSurfaceTextureAvailable
                // has to search for the page that owns a texture.
                textureView.setSurfaceTextureListener(this);

                textureView.setVisibility(View.VISIBLE);
                // Each tap flips between pause and resume using the shared paused flag and briefly
                // shows the matching icon.
                textureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(paused) {
                            resumeVideo();
                            fadeOutIcon(R.drawable.album_btn_play, playPause );
                        }else{
                            pauseVideo();
                            fadeOutIcon(R.drawable.album_btn_pause, playPause );
                        }
                    }
                });

                view = videoWrapper;
                // Registered before it is added so surface and bitmap lookups can find the page;
                // index 0 puts it at the bottom of the pager's children.
                viewsByPosition.put(position, new WeakReference<View>(view)); // add for destroying later
                container.addView(view, 0);
            } else {
                view = inflater.inflate(R.layout.item_pager_image, container, false);

                final ImageView iv = (ImageView) view.findViewById(R.id.image);
                final ProgressBar progress = (ProgressBar) view.findViewById(R.id.loading);
                // If the loader was never set up, RemoteConfigManager is asked to set it up before
                // the image is requested.
                if(imageLoader != null && !imageLoader.isInited()) {
                    // re init imageloader
                    RemoteConfigManager.getInstance(getContext()).initImageLoader(getContext());
                }
                if(imageLoader != null && imageLoader.isInited()) {
                    // The path is turned into a file URI, which is how Universal Image Loader
                    // reads a local file.
                    imageLoader.displayImage("file://" + gridItem.filePath, iv, displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if(progress != null) {
                                progress.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            String message = null;
                            // Picks a short message for the failure type, shows it as a toast and
                            // hides the spinner.
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "Input/Output error";
                                    break;
                                case DECODING_ERROR:
                                    message = "Image can't be decoded";
                                    break;
                                case NETWORK_DENIED:
                                    message = "Downloads are denied";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "Out Of Memory error";
                                    break;
                                case UNKNOWN:
                                    message = "Unknown error";
                                    break;
                            }
                            Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();

                            if(progress != null) {
                                progress.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The spinner hides on success the same way it does on failure.
                            if(progress != null) {
                                progress.setVisibility(View.GONE);
                            }
                            Logger.debug("dana2 " + loadedImage.getWidth() + " " + loadedImage.getHeight() + " / " + loadedImage.isRecycled());
                            if(loadedImage != null && !loadedImage.isRecycled()) {
                                AlbumGridItem photoItem = null;
                                // dataList is read again here because the load runs asynchronously
                                // and the list may have changed since the page was built;
                                // photoItem stays null if the index no longer fits.
                                if(dataList != null && position < dataList.size()){
                                    MediaItem photo = dataList.get(position);
                                    if (photo instanceof AlbumGridItem) {
                                        photoItem = (AlbumGridItem) photo;
                                    }
                                }
                                if(pageListener != null) {
                                    pageListener.onImageLoaded(position, loadedImage, photoItem);
                                }
                                Logger.debug("dana current image resize put!! " + position + " " +
                                        loadedImage.getWidth() + " " + loadedImage.getHeight() + " " +
                                        iv.getDrawable().getIntrinsicWidth() + " " +
                                        iv.getDrawable().getIntrinsicHeight());
                            }

                            // attach a zoom handler to the loaded image
                            PhotoViewAttacher mAttacher = new PhotoViewAttacher(iv);
                            mAttacher.setOnPhotoTapListener(new OnPhotoTapListener() {
                                @Override
                                public void onPhotoTap(ImageView view, float x, float y) {
                                    if(tapListener != null) {
                                        tapListener.onViewTapped(false);
                                    }
                                }
                            });
                            mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            mAttacher.update();

                            // Stored as the tag so the attacher stays reachable from the view
                            // until destroyItem clears the tag.
                            iv.setTag(mAttacher);
                        }
                    });
                }

                viewsByPosition.put(position, new WeakReference<View>(view)); // add for destroying later
                container.addView(view, 0);
            }

            return view;
        }

        /// --------------------------------------
        // texture view listener
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Surfaces that appear while the app is in the background are ignored, so no
            // VideoState is made for them.
            if(isInBackground()) {
                return;
            }
            // attach media player to TextureView
            if(viewsByPosition != null) {
                // Walks every registered page until it finds the TextureView that owns this
                // texture, then returns after handling that single page.
                for (int ii = 0; ii < viewsByPosition.size(); ii++) {
                    int _position = viewsByPosition.keyAt(ii);
                    WeakReference<View> vV = viewsByPosition.get(_position);
                    ViewGroup _v = (ViewGroup)vV.get();
                    if (_v != null) {
                        for (int ji = 0; ji < _v.getChildCount(); ji++) {
                            View _vv = _v.getChildAt(ji);
                            if (_vv != null) {
                                if ((_vv instanceof TextureView)) {
                                    if (((TextureView) _vv).getSurfaceTexture() == surface) {
                                        // A fresh VideoState replaces any older entry for the
                                        // page, so prepared and sizeKnown start false again.
                                        VideoState state = new VideoState();
                                        state.surfaceReady = true;
                                        stateByPosition.put(_position, state);
                                        Logger.debug("surface a " + _position + " " + activePosition + " " + surfaceNeeded + " " + needsVideoPlay);
                                        // Prepares the player only for the active page and only
                                        // while surfaceNeeded is set, which the constructor and
                                        // onStop set.
                                        if (surfaceNeeded && _position == activePosition) {
                                            surfaceNeeded = false;
                                            try {
                                                prepareVideo(new Surface(surface), _position);
                                            } catch (Exception e) {
                                                // playback is simply not started
                                            }
                                        }
                                        // Handles a pending start after removeCurrentItem; the
                                        // flag is cleared first so the start happens once.
                                        if (needsVideoPlay && _position == activePosition) {
                                            needsVideoPlay = false;
                                            playVideo(activePosition);
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Logger.debug("called " + width + " " + height + " " + currentPosition);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the texture itself.
            Logger.debug("surfaceDestroyed called");
            // Returning true lets the TextureView release the SurfaceTexture.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        /**
         * Wraps the TextureView texture of the page at position in a new Surface; it returns null
         * when the page is not registered, its view was collected, or it holds no TextureView.
         */
        private Surface surfaceAt(int position) {
            if(viewsByPosition != null) {
                for (int ii = 0; ii < viewsByPosition.size(); ii++) {
                    int key = viewsByPosition.keyAt(ii);
                    if (position == key) {
                        WeakReference<View> vV = viewsByPosition.get(key);
                        ViewGroup _v = (ViewGroup) vV.get();
                        if (_v != null) {
                            for (int ji = 0; ji < _v.getChildCount(); ji++) {
                                View _vv = _v.getChildAt(ji);
                                if (_vv != null) {
                                    if ((_vv instanceof TextureView)) {
                                        Logger.debug("" + key);
                                        return new Surface(((TextureView) _vv).getSurfaceTexture());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         *
         * Recycle pending objects
         */
        private void releaseResources() {

           if(imageLoader != null && imageLoader.isInited()) {
               imageLoader.clearMemoryCache();
           }

            releasePlayer();
            if(viewsByPosition != null) {
                ViewUtils.releaseViews(viewsByPosition);
                viewsByPosition.clear();
            }
        }

        private void releasePlayer() {
            // Clearing the states first makes any player callback that still arrives find no entry
            // and return.
            if(stateByPosition != null) {
                stateByPosition.clear();
            }
            if(mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            if(playerSurface != null) {
                playerSurface.release();
                playerSurface = null;
            }
        }

        /**
         *
         * show animation icon both play/pause
         */
        private void fadeOutIcon(int drawableRes, final ImageView img_play_pause) {
            Animation animation = new AlphaAnimation(1, 0);
            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if(img_play_pause != null) {
                        img_play_pause.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if(img_play_pause != null) {
                        img_play_pause.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            if(img_play_pause != null) {
                img_play_pause.setImageDrawable(getResources().getDrawable(drawableRes));
                img_play_pause.clearAnimation();
                img_play_pause.startAnimation(animation);
            }
        }

        /**
         *
         * Release item view if need
         */
        private void releaseItem(int position) {
            if(viewsByPosition != null && viewsByPosition.indexOfKey(position) > -1) {
                ViewUtils.releaseView(viewsByPosition.get(position).get());
            }
            if(stateByPosition != null && stateByPosition.indexOfKey(position) > -1) {
                stateByPosition.remove(position);
            }
        }

        // restart playback for the given page
        public void playVideo(int position) {
            if(mediaPlayer != null) {
                mediaPlayer.pause();
                mediaPlayer.reset();
            }

            try {
                activePosition = position;
                Logger.debug("playVideo a " + position);
                prepareVideo(surfaceAt(position), position);
            } catch (Exception e) {
                // playback is simply not started
            }
        }

        /**
         * Only records the position; it starts nothing.
         */
        public void setVideoPosition(int current) {
            activePosition = current;
        }

        /**
         * Stops only a fully ready active video and notes the stop, so resumeVideo knows to
         * prepare the player again.
         */
        public void stopVideo() {
            if(stateByPosition != null && stateByPosition.indexOfKey(activePosition) > -1) {
                VideoState state = stateByPosition.get(activePosition);
                if(state.surfaceReady && state.sizeKnown && state.prepared) {
                    if(mediaPlayer != null) {
                        mediaPlayer.stop();
                        stopped = true;
                    }
                }
            }
        }

        /**
         * Only acts on a fully ready active video that is paused. After a stop it prepares the
         * player first, and if that throws it returns and leaves the video paused.
         */
        public void resumeVideo() {
            if(stateByPosition != null && stateByPosition.indexOfKey(activePosition) > -1) {
                VideoState state = stateByPosition.get(activePosition);
                if(state.surfaceReady && state.sizeKnown && state.prepared) {
                    if(mediaPlayer != null) {
                        if(paused) {
                            if(stopped) {
                                try {
                                    mediaPlayer.prepare();
                                } catch (Exception e) {
                                    return;
                                }
                                stopped = false;
                            }
                            mediaPlayer.start();
                            paused = false;
                        }
                    }
                }
            }
        }

        /**
         *
         * Creates and prepares a looping player for the video at the given position.
         */
        private void prepareVideo(Surface incomingSurface, final int position) throws IOException {

            final MediaItem item = dataList.get(position);
            // An item that is not an AlbumGridItem gets an empty path.
            String itemPath = item instanceof AlbumGridItem ? ((AlbumGridItem) item).filePath : "";

            paused = false;
            stopped = false;
            if(mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // The old surface is released only when it is a different object, so reusing the same
            // surface keeps it valid.
            if(playerSurface != null && playerSurface != incomingSurface) {
                playerSurface.release();
            }
            playerSurface = incomingSurface;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(itemPath);
            mediaPlayer.setSurface(incomingSurface);
            mediaPlayer.prepare();

            if(pagerAdapter != null) {
                // Both channels are set to half volume on the player that was just created.
                pagerAdapter.setVolume(0.5f);
            }

            // start playback once both prepared and size known
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A position without a VideoState never had its surface reported, or was
                    // released, so nothing is started.
                    if(stateByPosition == null
                            || stateByPosition.indexOfKey(position) < 0){
                        return;
                    }
                    if(isInBackground()) {
                        return;
                    }
                    VideoState state = stateByPosition.get(position);
                    state.prepared = true;
                    stateByPosition.put(position, state);
                    // Starts the player only if the size callback has already marked the video
                    // size known; otherwise that callback starts it.
                    if(state.prepared && state.sizeKnown) {
                        if(mediaPlayer != null) {
                            Logger.debug("");
                            mediaPlayer.start();

                            if(viewsByPosition == null) {
                                return;
                            }

                            if(viewsByPosition != null && viewsByPosition.indexOfKey(activePosition) < 0){
                                return;
                            }
                            WeakReference<View> vV = viewsByPosition.get(activePosition);
                            ViewGroup _v = (ViewGroup)vV.get();
                            if (_v == null) {
                                return;
                            } else {
                                for (int ji = 0; ji < _v.getChildCount(); ji++) {
                                    View _vv = _v.getChildAt(ji);
                                    if (_vv != null) {
                                        if ((_vv instanceof TextureView)) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });

            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    Logger.debug("called " + width + " " + height + " " + activePosition);
                    if(isInBackground()) {
                        return;
                    }

                    // A zero width or height does not count as a known size, so the player waits
                    // for a later report.
                    if (width == 0 || height == 0) {
                        Logger.debug("invalid video width(" + width + ") or height(" + height + ")");
                        return;
                    }

                    if(stateByPosition == null
                            || stateByPosition.indexOfKey(position) < 0){
                        return;
                    }
                    VideoState sTate = stateByPosition.get(position);
                    sTate.sizeKnown = true;
                    stateByPosition.put(position, sTate);

                    // The same join as in onPrepared: whichever of the two callbacks sees both
                    // flags set starts playback.
                    if(sTate.prepared && sTate.sizeKnown) {
                        if(mediaPlayer != null) {
                            Logger.debug("");
                            mediaPlayer.start();

                            if(viewsByPosition == null) {
                                return;
                            }

                            if(viewsByPosition != null && viewsByPosition.indexOfKey(activePosition) < 0){
                                return;
                            }
                            WeakReference<View> vV = viewsByPosition.get(activePosition);
                            ViewGroup _v = (ViewGroup)vV.get();
                            if (_v == null) {
                                return;
                            } else {
                                for (int ji = 0; ji < _v.getChildCount(); ji++) {
                                    View _vv = _v.getChildAt(ji);
                                    if (_vv != null) {
                                        if ((_vv instanceof TextureView)) {
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // Plays on the music stream and loops, so a video page keeps repeating until it is
            // paused or released.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setLooping(true);
        }

        public void markSurfaceNeeded() {
            // Called from onStop, so the next surface for the active page prepares a new player.
            surfaceNeeded = true;
        }

        /**
         * Pauses only a fully ready active video and records it, so a tap or onResume can resume
         * it.
         */
        public void pauseVideo() {
            if(stateByPosition != null && stateByPosition.indexOfKey(activePosition) > -1) {
                VideoState state = stateByPosition.get(activePosition);
                if(state.surfaceReady && state.sizeKnown && state.prepared) {
                    if(mediaPlayer !=null){
                        mediaPlayer.pause();
                        paused = true;
                    }
                }
            }
        }

        /**
         * No-op before a player exists.
         */
        public void setVolume(float volume) {
            if(mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);
            }
        }

        /**
         * Finds the page's ImageView with the image id and returns its bitmap; it returns null for
         * video pages, pages not registered or collected, and drawables that are not
         * BitmapDrawable.
         */
        public Bitmap getPageBitmap(int position) {
            // bitmap get
            if(viewsByPosition != null && viewsByPosition.indexOfKey(position) > -1) {
                WeakReference<View> vV = viewsByPosition.get(position);
                ViewGroup _v = (ViewGroup)vV.get();
                if (_v != null) {
                    for (int ji = 0; ji < _v.getChildCount(); ji++) {
                        View _vv = _v.getChildAt(ji);
                        if (_vv != null) {
                            if ((_vv instanceof ImageView) && _vv.getId() == R.id.image) {
                                final ImageView iii = (ImageView) _vv;
                                if (iii.getDrawable() != null && iii.getDrawable() instanceof BitmapDrawable) {
                                    Logger.debug("current image resize get!! " + position + " " );
                                    return ((BitmapDrawable) iii.getDrawable()).getBitmap();
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public Parcelable saveState() {
            // No State
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            // No State
        }
    }
}
