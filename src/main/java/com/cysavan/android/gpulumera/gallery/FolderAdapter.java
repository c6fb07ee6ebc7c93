/*
 * Binds folder labels to rows 80dp tall, and colors the row whose label equals the selected folder
 * with the active color and every other row with the inactive one. Each row's click handler takes
 * the bound index from the background view's tag and reports it to the one itemClickListener
 * together with the adapter position. Weak references to every created row view are kept so that
 * clearCache can recycle them and empty Glide's memory cache. updateFolders replaces the list and
 * the selection and rebinds all rows.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.base.util.ViewUtils;
import app.data.model.LabelItem;
import app.filter.ui.BottomMenuStyle;
import app.filter.ui.FontLoader;

import com.bumptech.glide.Glide;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    private Context context;
    private ArrayList<LabelItem> folders;
    private String selectedFolder;
    private DisplayMetrics displayMetrics;
    private int rotationDegrees;
    /**
     * The references are weak so recycled rows can still be garbage collected. Every new holder
     * adds one entry, and nothing here removes entries.
     */
    private List<WeakReference<View>> viewRefs;
    private int activeColor;
    private int inactiveColor;

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public ScaleRelativeLayout background;
        public LetterSpacingTextView folderName;
        public View rootView;

        final FolderAdapter getOuter() {
            return FolderAdapter.this;
        }

        public FolderViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            // Every row is the full width and 80dp tall, converted to pixels by BottomMenuStyle.
            this.rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BottomMenuStyle.getInstance(context).dpToPx(80)));
            background = (ScaleRelativeLayout) itemView.findViewById(R.id.btn_background);
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag set in onBindViewHolder picks the LabelItem, while
                    // getAdapterPosition() gives the position that is reported. Both come from the
                    // latest bind, because updateFolders rebinds every row.
                    int position = (Integer) v.getTag();
                    if (FolderViewHolder.this.getOuter().itemClickListener != null) {
                        FolderViewHolder.this.getOuter().itemClickListener.onItemClick(getAdapterPosition(), folders.get(position));
                    }
                }
            });

            folderName = (LetterSpacingTextView) itemView.findViewById(R.id.tv_folder);
            BottomMenuStyle.getInstance(itemView.getContext()).applyTypeface(FontLoader.bodyTypeface, R.dimen.di_12, new TextView[]{folderName});

            FolderAdapter.this.viewRefs.add(new WeakReference(itemView));
        }
    }

    /**
     * The context must be an Activity, because it is cast to one to read the display metrics.
     */
    public FolderAdapter(Context context, ArrayList<LabelItem> folders, String currentFolder, boolean firstItemActive) {
        this.context = context;
        this.folders = folders;
        this.selectedFolder = currentFolder;
        this.activeColor = context.getResources().getColor(R.color.album_folder_color_active);
        this.inactiveColor = context.getResources().getColor(R.color.album_folder_color_inactive);

        displayMetrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int itemSize = (displayMetrics.widthPixels - (context.getResources().getDimensionPixelSize(R.dimen.image_folder_spacing) * 2)) / 4;
        viewRefs = new ArrayList<>();


    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0 rows.
        return folders == null || folders.size() == 0 ? 0 : folders.size();
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        holder.rootView.setRotation(-rotationDegrees);

        holder.background.setTag(position);

        if (folders != null) {
            LabelItem item = folders.get(position);
            holder.folderName.setText(item.getLabel());

            // The label must match exactly, including case: for example, a selected "Camera"
            // highlights "Camera" but not "camera".
            if (selectedFolder != null && item.getLabel().equals(selectedFolder)) {
                holder.folderName.setTextColor(activeColor);
            } else {
                holder.folderName.setTextColor(inactiveColor);
            }
        }
    }

    @Override
    public FolderAdapter.FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id returned by getItemViewType, so it can be inflated
        // directly.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        FolderViewHolder folderViewHolder = new FolderViewHolder(itemView);
        return folderViewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.folder_imageview;
    }

    public void updateFolders(ArrayList<LabelItem> items, String currentAlbum) {
        folders = items;
        selectedFolder = currentAlbum;
        // The whole list is rebound, which also refreshes every click tag and highlight.
        notifyDataSetChanged();
    }

    /**
     * Glide's clearMemory has to run on the main thread, so this method has the same requirement.
     */
    public void clearCache() {
        ViewUtils.recycleViews(viewRefs);
        Glide.get(context).clearMemory();
    }

    public interface OnFolderClickListener {
        void onItemClick(int position, LabelItem item);
    }

    /**
     * The listener may be null; a click is then ignored.
     */
    public OnFolderClickListener itemClickListener;

    public void setItemClickListener(OnFolderClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

}
