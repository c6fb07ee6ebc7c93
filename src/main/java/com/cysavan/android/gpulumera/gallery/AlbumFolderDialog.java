/*
 * Shows album folder labels as a bottom sheet list backed by FolderAdapter. setFolders works
 * either before the view exists, when its values are kept for onViewCreated to give to a new
 * adapter, or after, when it updates the current adapter at once. Tapping a row passes that folder
 * to ActivityAlbum.setAlbumName when the host is an ActivityAlbum, and then closes the sheet
 * either way.
 */
package com.cysavan.android.gpulumera.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.model.LabelItem;

import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.bottomsheet.BaseBottomSheetDialog;

import java.util.ArrayList;

public class AlbumFolderDialog extends BaseBottomSheetDialog {

    private FolderAdapter folderAdapter;
    private ArrayList<LabelItem> folders = null;
    private String currentFolder;
    private RecyclerView folderList;
    private boolean highlightCurrent = false;

    public void setFolders(ArrayList<LabelItem> folders, String currentFolder, boolean highlightCurrent) {
        this.folders = folders;
        if(folderAdapter != null) {
            folderAdapter.updateFolders(folders, currentFolder);
        }
        this.currentFolder = currentFolder;
        // highlightCurrent is only read when onViewCreated builds the adapter, so changing it
        // later has no effect on an adapter that already exists.
        this.highlightCurrent = highlightCurrent;
    }

    /**
     * Does nothing before onViewCreated has created the adapter.
     */
    public void clearCache() {
        if (folderAdapter != null) {
            folderAdapter.clearCache();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, parent, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        folderAdapter = new FolderAdapter(getActivity(), folders, currentFolder, highlightCurrent);
        folderAdapter.setItemClickListener(new FolderAdapter.OnFolderClickListener() {
            @Override
            public void onItemClick(int position, LabelItem item) {
                // The LabelItem's own position field is passed, not the adapter position that the
                // listener receives.
                if(getActivity() instanceof ActivityAlbum) {
                    ((ActivityAlbum) getActivity()).setAlbumName(item.position, item.getLabel());
                }
                dismiss();
            }
        });
        folderList = (RecyclerView) view.findViewById(R.id.lv_folder);
        folderList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        folderList.setAdapter(folderAdapter);
    }
}
