/*
 * Hosts a grid of media items in a RecyclerView backed by an ItemAdapter, and gives the owning
 * activity methods to fill, refresh, remove, rotate and clear those items. onCreate reads the
 * column count, onCreateView inflates the layout, and onActivityCreated builds the adapter and
 * list. Every method checks for a null adapter and skips its adapter work before that point and
 * after releaseResources. A scroll listener or alpha set before the list exists is held in a field
 * and applied when the list is built. Near the end of the list the adapter calls back onLoadMore,
 * which resets the activity's selection before loading more.
 */
package com.cysavan.android.gpulumera.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.adapter.ItemAdapter;
import com.elvaren.base.ui.adapter.items.MediaItem;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elvaren.base.ui.flexibleadapter.common.DividerItemDecoration;
import com.cysavan.android.gpulumera.base.BaseTypefaceOwner;
import app.ui.base.util.DebugLog.Logger;
import app.ui.base.util.MemoryUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumGridFragment extends BaseTypefaceOwner implements ItemAdapter.OnLoadMoreListener {
    protected ItemAdapter<MediaItem> adapter = null;
    protected int columnCount = 3;
    private RecyclerView recyclerView;
    /**
     * Static, so the flag written through setEnabled is shared by every instance of this fragment
     * rather than held per fragment.
     */
    public static boolean enabled;

    private RecyclerView.OnScrollListener scrollListener = null;
    private boolean loadMoreEnabled = true;
    /**
     * Held until the list exists; setupRecyclerView applies it, and setListAlpha writes here only
     * while there is no list.
     */
    private float alpha = 1.0f;

    /**
     * Runs from onActivityCreated, after onCreateView, so getView() already holds the inflated
     * layout. The adapter starts with an empty list, and items arrive later through setItems.
     */
    private void setupRecyclerView(Bundle savedInstanceState) {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        adapter = new ItemAdapter<MediaItem>(items, getActivity());
        adapter.setLoadMoreEnabled(loadMoreEnabled);
        adapter.setScrollAnimationEnabled(false);
        adapter.setReverseScrollAnimationEnabled(false);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        if(scrollListener != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAlpha(alpha);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, 1));
        // The adapter is attached to the list before it is initialised, and its load-more callback
        // is routed back to onLoadMore on this fragment.
        adapter.initialize();
        adapter.setSelectable(true);
        adapter.setOnLoadMoreListener(this, null);
        adapter.setLoadMoreThreshold(4);
    }

    public void setItems(ArrayList<MediaItem> items) {

        // A null list is ignored rather than emptying the grid; clearItems is the way to empty it.
        if(items == null) return;
        if (adapter != null) {
            adapter.updateItems(items);
        }
    }

    /**
     * Passes paginationSize straight to toggleSelection as the position to toggle.
     */
    public void handleAllGranted(int paginationSize) {
        if (adapter != null) {
            adapter.toggleSelection(paginationSize);
        }
    }

    public MediaItem getItem(int index) {
        if(adapter == null) return null;
        return adapter.getItem(index);
    }

    public void refreshItem(int position) {
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    public void removeItem(int position) {
        if (adapter != null) {
            adapter.removeItem(position);
        }
    }

    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager manager = new SmoothScrollGridLayoutManager(getActivity(), columnCount);

        // every view type takes a single span
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                                      @Override
                                      public int getSpanSize(int position) {
                                          // Returns 0 while no adapter exists, for example after
                                          // releaseResources.
                                          if (adapter == null) return 0;
                                          switch (adapter.getItemViewType(position)) {
                                              case 0:
                                                  return 1;
                                              default:
                                                  return 1;
                                          }
                                      }
                                  }
        );
        return manager;
    }

    public void clearItems() {
        // The local copy keeps both checks below working on the same adapter reference.
        ItemAdapter<MediaItem> adapter = this.adapter;
        if(adapter != null) {
            adapter.reset();
        }
        if(adapter != null && adapter.getItems() != null) {
            // The count is read before the clear, because afterwards the adapter reports the
            // emptied size; 30 items gives notifyItemRangeRemoved(0, 30).
            int count = adapter.getItemCount();
            adapter.getItems().clear();
            adapter.notifyItemRangeRemoved(0, count);
        }
        // Runs even when there is no adapter.
        MemoryUtils.clear();
    }

    /**
     * Drops the adapter and list references. After this every adapter-guarded method does nothing,
     * and setScrollListener only stores its listener.
     */
    public void releaseResources(){
        if(scrollListener != null){
            scrollListener = null;
        }
        if(adapter != null){
            adapter = null;
        }

        if(recyclerView!=null){
            recyclerView.clearOnScrollListeners();
            recyclerView = null;
        }
    }

    public List<MediaItem> getItems(){
        if(adapter == null) return null;
        return adapter.getItems();
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void reload(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupRecyclerView(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            columnCount = getArguments().getInt("column_count");
        }

        // Glide.get returns the app-wide instance, so the lower memory category affects every
        // Glide load in the process, not only this grid.
        Glide.get(getContext()).setMemoryCategory(MemoryCategory.LOW);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycler_album_grid, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(adapter != null){
            adapter.onSaveInstanceState(outState);
        }
        // Stores this fragment in the bundle under "active_fragment" so the host can fetch it with
        // getFragment after recreation; skipped when no activity is attached.
        if(getActivity() == null || getActivity().getSupportFragmentManager() == null) return;
        getActivity().getSupportFragmentManager().putFragment(outState, "active_fragment", this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Hands the selection state saved in onSaveInstanceState back to the adapter. This
        // callback comes after onActivityCreated, so the adapter already exists.
        if(savedInstanceState != null && adapter != null){
            adapter.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void setEnabled(boolean enabled) {
        AlbumGridFragment.enabled = enabled;
    }

    public void cleanUp() {
        if(adapter != null) {
            adapter.reset();
        }
    }

    /**
     * Stores the rotation on the adapter so views bound later pick it up in bindViewHolder, and
     * animates only the rows now on screen over 250 ms. It reads the layout manager from
     * recyclerView, which setupRecyclerView sets along with the adapter.
     */
    public void rotateVideoItems(float targetRotation){
        if(adapter != null) {
            adapter.setRotation(targetRotation);
            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            for(int p = manager.findFirstVisibleItemPosition(); p <= manager.findLastVisibleItemPosition(); p++){
                // Every visible AlbumGridItem is rotated, image and video alike;
                // findViewByPosition can return null for a position not yet laid out.
                if(adapter.getItem(p) != null && adapter.getItem(p) instanceof AlbumGridItem){
                    View itemView = manager.findViewByPosition(p);
                    if(itemView != null){
                        itemView.animate().setDuration(250).rotation(targetRotation);
                    }
                }
            }
        }
    }

    @Override
    public void onLoadMore() {
        Logger.log("onLoadMore invoked!");
        // Selection held by the album activity is cleared before the next page is appended.
        if(getActivity() != null && getActivity() instanceof ActivityAlbum) {
            ActivityAlbum target = (ActivityAlbum)getActivity();
            target.resetSelection();
        }
        if(adapter != null){
            adapter.loadMore();
        }
    }

    /**
     * With a list present, the old listener is detached before the new one is added, so the two
     * never fire together. Without a list the listener is only stored, and setupRecyclerView
     * attaches it.
     */
    public void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
        if(recyclerView != null){
            if(this.scrollListener != null){
                recyclerView.removeOnScrollListener(this.scrollListener);
            }
            recyclerView.addOnScrollListener(scrollListener);
        }

        this.scrollListener = scrollListener;
    }

    public void setListAlpha(float f){
        if(recyclerView != null){
            recyclerView.setAlpha(f);
        } else {
            this.alpha = f;
        }
    }
}
