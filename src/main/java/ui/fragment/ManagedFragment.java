/*
 * Base fragment that inflates the layout a subclass names and fetches the shared FilterManager
 * when none was injected. It saves the manager's options when the fragment is destroyed, or when
 * it stops while the app is in the background. Saving goes through getManager, which subclasses
 * supply, not through the field filled in onCreateView. onDestroyView releases the view's
 * drawables before the view is torn down.
 */
package ui.fragment;

import app.ui.base.BaseApplication;
import app.ui.fragment.PermissionFragment;
import app.ui.base.util.MemoryUtils;
import app.ui.base.util.ViewUtils;
import beauty.filter.FilterManager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

public abstract class ManagedFragment extends PermissionFragment {

    private View rootView;
    private FilterManager manager = null;

    public void setManager(FilterManager manager) {
        this.manager = manager;
    }

    @Override
    public void removeFragment() {
        super.removeFragment();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutRes(), container, false);
        // setManager must be called before the view is created for an injected manager to take the
        // place of the shared instance.
        if (null == manager) {
            manager = FilterManager.initialize(getContext());
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getManager() != null) {
            getManager().persistOptions();
        }
    }

    @Override
    public void onDestroyView() {
        ViewUtils.unbindDrawables(rootView);
        MemoryUtils.release();
        super.onDestroyView();
    }

    /**
     * Detect from backgrounding.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Without a BaseApplication there is no lifecycle state to check, so nothing is saved.
        if (null == getActivity() || null == getActivity().getApplication() ||
                !(getActivity().getApplication() instanceof BaseApplication)) {
            return;
        }

        BaseApplication application = (BaseApplication) getActivity().getApplication();
        BaseApplication.LifecycleState appState = application.getLifecycleState();

        // When leaving the app (so we're on the background and have been fully stopped), sync
        // current changes.
        if (appState == BaseApplication.LifecycleState.BACKGROUND && getManager() != null) {
            getManager().persistOptions();
        }
    }

    @LayoutRes
    public abstract int getLayoutRes();

    protected abstract FilterManager getManager();
}
