/*
 * Base fragment that gates clicks on the lifecycle and handles runtime permission results. Clicks
 * from either View.OnClickListener or RippleClickListener reach onViewClicked only while clicks
 * are enabled, which is between onResume and onPause. When a permission result contains any
 * denial, the short names of the denied permissions go to a PermissionDialog, and its retry
 * handler requests them again under the same request code. When everything is granted,
 * onPermissionGranted runs. The show, hide and remove helpers wrap fragment transactions that
 * allow state loss.
 */
package app.ui.fragment;

import app.ui.base.PermissionDialog;
import app.ui.base.util.FontManager;
import app.ui.base.util.DebugLog.Logger;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.elvaren.base.ui.RippleClickListener;

import java.util.ArrayList;

public class PermissionFragment extends Fragment implements View.OnClickListener, RippleClickListener {
    /**
     * This class sets FAIL when the dialog re-requests and NORMAL when the dialog is dismissed
     * without retrying.
     */
    protected PermissionResult permissionState;
    /**
     * Saved on a denial so the retry asks again under the same code.
     */
    protected int requestCode;
    /**
     * Rebuilt from the denied names each time the dialog retries.
     */
    protected String[] permissions;
    /**
     * Set in onViewCreated; this class never clears it.
     */
    protected boolean viewCreated;
    protected ArrayList<String> requiredPermissions = new ArrayList<>();
    /**
     * Kept so onDestroy can dismiss a dialog that is still showing.
     */
    private PermissionDialog permissionDialog;
    /**
     * Starts true, but onCreate turns it off until the first onResume.
     */
    private boolean clickEnabled = true;

    public PermissionFragment() {
    }

    private void handleAllGranted(int requestCode) {
        onPermissionGranted(requestCode);
    }

    protected Typeface getTypeface() {
        return FontManager.getInstance(getContext());
    }

    public void hideFragment() {
        // commitNowAllowingStateLoss applies the hide at once, even after state is saved; a
        // detached fragment is left alone.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().hide(this).commitNowAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    protected boolean isClickEnabled() {
        return this.clickEnabled;
    }

    public void showFragment() {
        if (this.getActivity() != null && this.getActivity().getSupportFragmentManager() != null) {
            try {
                this.getActivity().getSupportFragmentManager().beginTransaction().show(this).commitNowAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Needs an attached activity, since getActivity is used here without a null check.
     */
    protected void rememberFragment() {
        Logger.debug("remember fragment " + this.getActivity().getLocalClassName());
        this.clearWindowFlag(128);
    }

    /**
     * Both click interfaces pass through the same gate, so taps before the first resume or after a
     * pause are dropped.
     */
    public void onClick(View v) {
        Logger.info("button onClick parent!!!!!!!!!! " + this.isClickEnabled());
        if (this.isClickEnabled()) {
            this.onViewClicked(v);
        }

    }

    public void onClickRipple(View v) {
        Logger.info("button onClick parent!!!!!!!!!! " + this.isClickEnabled());
        if (this.isClickEnabled()) {
            this.onViewClicked(v);
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.trace(this.getClass().getSimpleName());
        this.setClickEnabled(false);
    }

    public void onDestroy() {
        // Dismisses any dialog still showing and drops the reference before the fragment goes
        // away.
        if (this.permissionDialog != null) {
            this.permissionDialog.dismissAnimated(false);
            this.permissionDialog = null;
        }
        super.onDestroy();
        Logger.trace(this.getClass().getSimpleName());
    }

    public void onDestroyView() {
        super.onDestroyView();
        Logger.trace(this.getClass().getSimpleName());
    }

    public void onPause() {
        // Clicks are turned off before the superclass pause, so no click is handled while pausing.
        this.setClickEnabled(false);
        super.onPause();
        Logger.trace(this.getClass().getSimpleName());
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        ArrayList<String> deniedPermission = new ArrayList<>();
        boolean allGranted = true;
        if (grantResults.length == 0) {
            return;
        }

        for(int i = 0; i < grantResults.length; ++i) {
            // Nonzero means denied, since PERMISSION_GRANTED is 0. Names are cut after the last
            // dot, so "android.permission.CAMERA" becomes "CAMERA". An empty grantResults is an
            // interrupted request and has already returned above.
            if (grantResults[i] != 0) {
                allGranted = false;
                deniedPermission.add(permissions[i].substring(permissions[i].lastIndexOf(".") + 1));
            }
        }

        // Example: results {0, -1} for CAMERA and RECORD_AUDIO set allGranted to false and give a
        // dialog listing only RECORD_AUDIO.
        if (allGranted) {
            this.handleAllGranted(requestCode);
        } else {
            // Stored only on denial; the all-granted path passes the code straight to
            // onPermissionGranted.
            this.requestCode = requestCode;
            this.showPermissionDialog(deniedPermission);
        }

    }

    public void onResume() {
        super.onResume();
        Logger.trace(this.getClass().getSimpleName());
        this.setClickEnabled(true);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.trace(this.getClass().getSimpleName());
        this.viewCreated = true;
    }

    protected void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    protected void clearWindowFlag(int flags) {
        this.getActivity().getWindow().clearFlags(flags);
    }

    public void removeFragment() {
        if (this.getActivity() != null && this.getActivity().getSupportFragmentManager() != null) {
            try {
                this.getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    protected void showPermissionDialog(final ArrayList<String> permissionNames) {
        // The first handler re-requests the denied permissions and the second only dismisses; both
        // set permissionState first.
        this.permissionDialog = new PermissionDialog(this.getActivity(), permissionNames.toArray(new String[permissionNames.size()]), new View.OnClickListener() {
            public void onClick(View v) {
                PermissionFragment.this.permissionState = PermissionResult.FAIL;
                // Refilled on every retry from the names just denied. The short names get their
                // "android.permission." prefix back.
                PermissionFragment.this.requiredPermissions.clear();
                for(int i = 0; i < permissionNames.size(); ++i) {
                    PermissionFragment.this.requiredPermissions.add("android.permission." + permissionNames.get(i));
                }

                PermissionFragment.this.permissions = PermissionFragment.this.requiredPermissions.toArray(new String[permissionNames.size()]);
                if (PermissionFragment.this.permissionDialog != null) {
                    PermissionFragment.this.permissionDialog.dismiss();
                }

                // The answer comes back through onRequestPermissionsResult, so every further
                // denial opens the dialog again for as long as the user keeps retrying.
                PermissionFragment.this.requestPermissions(PermissionFragment.this.permissions, PermissionFragment.this.requestCode);
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
                PermissionFragment.this.permissionState = PermissionResult.NORMAL;
                if (PermissionFragment.this.permissionDialog != null) {
                    PermissionFragment.this.permissionDialog.dismiss();
                }

            }
        });
        // The typeface comes from FontManager for this fragment's context.
        this.permissionDialog.setTypeface(this.getTypeface());
        this.permissionDialog.show();
    }

    /**
     * Override point for gated clicks; does nothing here.
     */
    protected void onViewClicked(View view) {
    }

    /**
     * Override point, called only when every requested permission was granted.
     */
    protected void onPermissionGranted(int requestCode) {
    }

    /**
     * ALL_GRANTED is never assigned in this class.
     */
    public enum PermissionResult {
        NORMAL,
        ALL_GRANTED,
        FAIL
    }
}
