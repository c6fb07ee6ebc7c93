/*
 * Shows a fragment's view as the sheet of a BottomSheetLayout that it finds by id in the activity.
 * onStart moves the view into that layout, and the id survives recreation through the saved state.
 * Dismissing the sheet, directly or through dismiss(), clears the layout reference and removes the
 * fragment.
 */
package com.elvaren.base.ui.bottomsheet;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * A fragment whose view shows as the sheet of a BottomSheetLayout. Dismissing the sheet, by
 * dismiss() or by a touch on the content, removes the fragment.
 */
public class BaseBottomSheetDialog extends Fragment {

    private static final String STATE_LAYOUT_ID = "bottomSheetLayoutId";

    private int bottomSheetLayoutId = View.NO_ID;
    private BottomSheetLayout bottomSheetLayout;

    /**
     * Adds this fragment with ft and commits; its view shows in the BottomSheetLayout with the
     * given id once the fragment starts.
     */
    public void showInContainer(FragmentTransaction ft, int bottomSheetLayoutId) {
        this.bottomSheetLayoutId = bottomSheetLayoutId;
        // The fragment is added with no container, so its view has no place until onStart hands it
        // to the layout.
        ft.add(this, String.valueOf(bottomSheetLayoutId));
        ft.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            bottomSheetLayoutId = savedInstanceState.getInt(STATE_LAYOUT_ID, View.NO_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_LAYOUT_ID, bottomSheetLayoutId);
    }

    @Override
    public void onStart() {
        super.onStart();
        View view = getView();
        // The null check on bottomSheetLayout keeps a restart from showing the sheet a second time
        // while it is still up.
        if (bottomSheetLayout == null && view != null && getActivity() != null) {
            bottomSheetLayout = getActivity().findViewById(bottomSheetLayoutId);
            // A view can have only one parent, so it is detached before the layout adds it.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            bottomSheetLayout.showWithSheetView(view, new OnSheetDismissedListener() {
                @Override
                public void onDismissed(BottomSheetLayout layout) {
                    bottomSheetLayout = null;
                    remove();
                }
            });
        }
    }

    public void dismiss() {
        if (bottomSheetLayout != null && bottomSheetLayout.getSheetView() == getView()) {
            bottomSheetLayout.dismissSheet();
        } else {
            remove();
        }
    }

    private void remove() {
        FragmentManager manager = getFragmentManager();
        if (manager != null && isAdded()) {
            // Allowing state loss lets the removal run when a dismissal ends after the activity
            // has saved its state.
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
