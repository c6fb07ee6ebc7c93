/*
 * Models one cell of the media grid and binds it to one of two view holders. An item whose
 * durationSeconds is above -1 is treated as a video: it gets the video layout and holder, a play
 * icon and a formatted duration. Any other item uses the image layout and holder. An itemId of -1
 * marks a cell still loading, which shows the progress view and has its thumbnail cleared instead
 * of loaded. Both holders size the cell to a third of the screen width less spacing, and
 * bindViewHolder loads the file thumbnail at that size through Glide.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.circleprogress.CandyCircleProgress;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.adapter.ItemAdapter;
import com.elvaren.base.ui.adapter.viewholders.ItemViewHolder;
import com.elvaren.base.ui.adapter.items.MediaItem;
import app.ui.fragment.DisplayConstants;
import app.filter.ui.BottomMenuStyle;
import app.filter.ui.FontLoader;

import java.util.List;

public class AlbumGridItem extends MediaItem<ItemViewHolder> {

    public int thumbSize = 0;
    public int itemId = 0;
    public int count;
    public String dateModified;
    public String title;
    private int albumId;
    public boolean isNew = false;
    public boolean selected = false;
    /**
     * -1 means an image; 0 or more marks a video and selects the video layout and holder.
     */
    public long durationSeconds = -1;

    public String filePath;

    public int position;

    public AlbumGridItem(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public int getLayoutRes() {

        if(durationSeconds > -1)
            return R.layout.select_album_video;
        else
            return R.layout.select_album_image;
    }

    @Override
    public boolean equals(Object item) {
        // Equality depends on itemId alone, so items with different paths but the same id compare
        // equal, and all loading cells with id -1 equal one another.
        return item instanceof AlbumGridItem && itemId == ((AlbumGridItem)item).itemId;
    }

    public int getItemId(){
        return itemId;
    }

    public void setPath(String path){
    }

    public String getFilePath() {
        return filePath;
    }

    public int getAlbumId() {
        return albumId;
    }

    @Override
    public ItemViewHolder createViewHolder(ItemAdapter adapter, LayoutInflater inflater, ViewGroup parent) {

        // Uses the same durationSeconds test as getLayoutRes, so the inflated layout always
        // matches the holder that looks up its views.
        if(durationSeconds > -1)
            return new VideoViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
        else
            return new ImageViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(ItemAdapter adapter, ItemViewHolder holder, int position, List payloads) {

        // Selection is reapplied on every bind because the holder may be recycled from a cell with
        // a different selection state.
        if(adapter.isSelected(position)) {
            adapter.applySelection(holder.itemView, position, true);
        } else {
            adapter.applySelection(holder.itemView, position, false);
        }

        // The rotation comes from the adapter, which rotateVideoItems sets, so cells bound after a
        // rotation match the ones that were animated.
        holder.itemView.setRotation(adapter.getRotation());


        int thumbSize;
        AppCompatImageView thumbnail;
        // The holder's class decides which fields are read; createViewHolder chose that class from
        // durationSeconds.
        if(holder instanceof VideoViewHolder){
            thumbSize = ((VideoViewHolder) holder).thumbSize;
            thumbnail = ((VideoViewHolder) holder).thumbnail;
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            if(isNew) {
                videoViewHolder.newBadge.setVisibility(View.VISIBLE);
            } else {
                videoViewHolder.newBadge.setVisibility(View.GONE);
            }

            if(itemId == -1) {
                videoViewHolder.progressView.setVisibility(View.VISIBLE);
            } else {
                videoViewHolder.progressView.setVisibility(View.GONE);
            }
        } else {
            thumbSize = ((ImageViewHolder) holder).thumbSize;
            thumbnail = ((ImageViewHolder) holder).thumbnail;
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            if(isNew) {
                imageViewHolder.newBadge.setVisibility(View.VISIBLE);
            } else {
                imageViewHolder.newBadge.setVisibility(View.GONE);
            }

            if(itemId == -1) {
                imageViewHolder.progressView.setVisibility(View.VISIBLE);
            } else {
                imageViewHolder.progressView.setVisibility(View.GONE);
            }
        }
        // The resized result is kept in the disk cache while the memory cache is skipped. The
        // MediaStoreSignature built from dateModified gives a new cache key when the file's
        // modification time changes. dateModified must be a numeric string, because Long.parseLong
        // throws on null or other text.
        if(itemId != -1) {
            Glide.with(holder.itemView.getContext())
                    .load("file://" + getFilePath())
                    .apply(new RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .signature(new MediaStoreSignature(null, Long.parseLong(dateModified), 0))
                            .placeholder(R.drawable.transparent)
                            .override(thumbSize, thumbSize)
                            .centerCrop())
                    .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                    .into(thumbnail);
        } else {
            // Cancels any load started for an earlier item on this recycled view, so it cannot
            // later fill the loading cell.
            Glide.with(holder.itemView.getContext()).clear(thumbnail);
            thumbnail.setImageBitmap(null);
        }


        // The instanceof check guards the cast. durationView stays invisible from setupViews until
        // this branch runs.
        if(durationSeconds > -1 && holder instanceof VideoViewHolder){
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            videoViewHolder.videoPlayIcon.setVisibility(View.VISIBLE);
            // split the duration into hours, minutes and seconds
            long sec = durationSeconds % 60;
            long min = ((durationSeconds - sec) % 3600) / 60;
            long hour = (durationSeconds - sec - 60 * min) / 3600;
            if(hour == 0){
                videoViewHolder.durationView.setText(String.format("%02d:%02d", min, sec));
            } else {
                videoViewHolder.durationView.setText(String.format("%02d:%02d:%02d", hour, min, sec));
            }

            videoViewHolder.durationView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Holder for image cells; it looks up its views once and makes the cell square.
     */
    static final class ImageViewHolder extends ItemViewHolder {

        public int thumbSize = 0;

        public RotateImageView thumbnail;
        public ImageView newBadge;
        public CandyCircleProgress progressView;

        public ImageViewHolder(View itemView, ItemAdapter adapter) {
            super(itemView, adapter);
            setupViews(itemView);
        }

        private void setupViews(View itemView){
            Context context = itemView.getContext();
            // Three cells per row: a 1080 px wide screen with 6 px spacing gives (1080 - 12) / 3 =
            // 356 px. DisplayConstants.screenSize must be set before the first holder is created.
            thumbSize = (DisplayConstants.screenSize.x - context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2) / 3;
            itemView.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));
            // One dp of bottom padding separates the rows.
            itemView.setPadding(0,0,0,BottomMenuStyle.getInstance(itemView.getContext()).dpToPx(1));
            thumbnail = (RotateImageView) itemView.findViewById(R.id.image_view);
            ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
            // Changing the existing params sizes the thumbnail to the cell; the same value is the
            // Glide override size in bindViewHolder.
            params.width = params.height = thumbSize;
            thumbnail.setMaxHeight(thumbSize);
            thumbnail.setMaxWidth(thumbSize);

            newBadge = (ImageView) itemView.findViewById(R.id.iv_new);
            progressView = (CandyCircleProgress) itemView.findViewById(R.id.pb_loading);
        }
    }

    /**
     * Holder for video cells; it adds the play icon and duration label to the image holder's views
     * and computes the same square size.
     */
    static final class VideoViewHolder extends ItemViewHolder {

        public int thumbSize = 0;

        public Context context;
        public RotateImageView thumbnail;
        public ImageView videoPlayIcon;
        public TextView durationView;
        public ImageView newBadge;
        public CandyCircleProgress progressView;

        public VideoViewHolder(View itemView, ItemAdapter adapter) {
            super(itemView, adapter);
            setupViews(itemView);
        }

        private void setupViews(View itemView){
            context = itemView.getContext();
            thumbSize = (DisplayConstants.screenSize.x - context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2) / 3;
            itemView.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));
            itemView.setPadding(0,0,0, BottomMenuStyle.getInstance(itemView.getContext()).dpToPx(1));
            thumbnail = (RotateImageView) itemView.findViewById(R.id.image_view);
            ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
            params.width = params.height = thumbSize;
            thumbnail.setMaxHeight(thumbSize);
            thumbnail.setMaxWidth(thumbSize);

            newBadge = (ImageView) itemView.findViewById(R.id.iv_new);
            videoPlayIcon = (ImageView) itemView.findViewById(R.id.iv_video_play);
            progressView = (CandyCircleProgress) itemView.findViewById(R.id.pb_loading);

            durationView = (TextView) itemView.findViewById(R.id.tv_video_duration);
            durationView.setTypeface(FontLoader.bodyTypeface);
            // Hidden until bindViewHolder sets the text; INVISIBLE keeps its layout space in the
            // meantime.
            durationView.setVisibility(View.INVISIBLE);
            // Typeface and text size are set once per holder here rather than on every bind.
            BottomMenuStyle.getInstance(itemView.getContext()).setTextSizeFromDimen(durationView, R.dimen.album_grid_content_font_size);
        }
    }
}
