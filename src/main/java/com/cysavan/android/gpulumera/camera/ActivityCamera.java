/*
 * Acts as a gate in front of the camera, and on create it takes exactly one of three paths based
 * on the intent and stored preferences. A "market" extra forwards to that package's launch
 * activity, or to its store page if the package is not installed. A stored forced-update version
 * above the installed version code shows an update dialog, and every way out of that dialog
 * finishes the activity. Otherwise it either jumps straight to ActivityCameraInternal or, on first
 * use or a retry, hosts a FilterEditScreen on a bundled sample image; back presses go to that
 * screen while it is visible, and its back action decides where the user goes next.
 */
package com.cysavan.android.gpulumera.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.CustomDialog;
import com.cysavan.android.gpulumera.base.PictailBaseActivity;
import com.cysavan.android.gpulumera.ui.AppDialog;

import app.display.DisplayHelper;
import app.ui.fragment.DisplayConstants;
import app.edit.fragment.FilterEditScreen;
import app.filter.ui.AppState;
import app.filter.ui.BottomMenuStyle;
import app.filter.ui.FontLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityCamera extends PictailBaseActivity {

    /**
     * Created only on the sample-image path, and set back to null by its back action, so later
     * back presses fall through to the superclass rule.
     */
    private FilterEditScreen fragment;
    /**
     * Read from the "isFilterExRetry" extra; when true the sample screen is shown even after first
     * use, and leaving it sets a result instead of opening the camera.
     */
    private boolean isRetry = false;

    @Override
    public boolean isBackDisabled() {

        // While the sample edit screen is visible, that screen decides whether back is consumed;
        // otherwise the base activity decides.
        if (fragment != null && fragment.isVisible()) {
            return fragment.handleBackPressed();
        }

        return super.isBackDisabled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = null;

        if (getIntent() != null) {
            packageName = getIntent().getStringExtra("market");
        }

        // -1 marks a failed lookup; a missing preference reads as 0, which can never exceed a real
        // version code, so the update dialog needs a stored version that is actually higher.
        int currentVersion = -1;
        int forceUpdateVersion = -1;
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            currentVersion = packageInfo.versionCode;
            // The inherited preferences field is assigned here, and the first-use check further
            // down reads it, so this lookup has to come first.
            preferences = getSharedPreferences(DisplayConstants.label, MODE_PRIVATE);
            forceUpdateVersion = preferences.getInt("forceUpdateVer", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A non-null "market" extra takes priority over both the update check and the camera flow;
        // in both branches this activity finishes right after starting the other one.
        if (packageName != null) {
            if (isPackageInstalled(packageName, getPackageManager())) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                startActivity(launchIntent);
                finish();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + packageName));
                startActivity(intent);
                finish();
            }
        } else if (currentVersion != -1 && forceUpdateVersion != -1 && forceUpdateVersion > currentVersion) {
            // Reached only when both lookups succeeded and the stored version is higher, e.g.
            // stored 12 against installed 10; the update button opens this app's store page, and
            // both buttons end the activity.
            AppDialog dialog = new AppDialog(this, getString(R.string.plz_update), new CustomDialog.DialogButtonListener() {

                @Override
                public void onPositiveClick(CustomDialog alertDialog) {

                    alertDialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onNegativeClick(CustomDialog alertDialog) {
                    alertDialog.dismiss();
                    finish();
                }
            }) {

                @Override
                protected void bindViews() {
                    super.bindViews();
                    // Rebinds the root and dialog layouts from the custom layout set below, then
                    // sizes the dummy soft-key view to the status-bar height.
                    rootLayout = (RelativeLayout) findViewById(R.id.ly_dialog_root);
                    dialogLayout = (RelativeLayout) findViewById(R.id.ly_dialog);

                    View view = rootLayout.findViewById(R.id.dummy_softkey);
                    DisplayHelper.setViewHeight(AppState.statusBarHeight, view);
                }

                @Override
                protected void setupContent() {
                    super.setupContent();
                    if (titleView != null) {
                        BottomMenuStyle.getInstance(getContext()).applyTypeface(FontLoader.bodyTypeface, R.dimen.custom_dialog_user_input_title_text_size, titleView);
                    }

                    if (dialogLayout != null) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dialogLayout.getLayoutParams();
                        // Fixes the dialog body at a quarter of the screen height, e.g. 480 px on
                        // a 1920 px tall screen.
                        params.height = (int) (DisplayConstants.screenSize.y / 4.0f);
                        dialogLayout.setLayoutParams(params);
                    }
                }
            };
            // Any dismissal, including the ones the two buttons perform, also finishes the
            // activity, so the user cannot continue past this dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.setType(CustomDialog.DialogType.CUSTOM);
            dialog.setTitle(AppDialog.DialogStyle.CUSTOM.toString());
            dialog.setLayoutResource(R.layout.custom_dialog_normal);
            dialog.show();
        } else {

            if (getIntent() != null) {
                isRetry = getIntent().getBooleanExtra("isFilterExRetry", false);
            }

            // A stored false for "isCameraFirst" means the sample was already shown once, so
            // unless this is a retry the camera opens directly.
            if (preferences.getBoolean("isCameraFirst", true) == false && !isRetry) {
                //처음이 아니면 바로 카메라로 이동
                startActivity(new Intent(this, ActivityCameraInternal.class));
                finish();
            } else {
                // The sample is decoded from the bundled resource and written to
                // files/drawable/sample.jpeg only when that file is absent, so later runs reuse
                // the file.
                File dir = new File(this.getFilesDir().getAbsolutePath() + "/drawable");
                if (!dir.exists())
                    dir.mkdirs();

                File file = new File(dir.getPath(), "sample.jpeg");
                file.exists();
                if (!file.exists()) {
                    saveBitmap(dir, "sample.jpeg", BitmapFactory.decodeResource(getResources(), R.drawable.filter_experience), Bitmap.CompressFormat.PNG, 100);
                }

                setContentView(R.layout.layout_filter_experience);

                // The arguments tell the edit screen that it runs the filter-experience flow for a
                // first use.
                fragment = new FilterEditScreen();

                Bundle bundle = new Bundle();
                bundle.putString("navFunction", "filter_experience");
                bundle.putBoolean("isFirstUse", true);
                fragment.setArguments(bundle);

                // The sample file's URI is stored in the shared AppState as both the last captured
                // and the pending image before the screen receives it.
                AppState.lastCaptureUri = Uri.fromFile(file);
                AppState.pendingUri = AppState.lastCaptureUri;
                fragment.setImage(AppState.lastCaptureUri);

                // Leaving the sample screen releases its GPU image, closes it and clears the
                // field, then opens the camera or, on a retry, sets result code 1989 for the
                // caller before finishing.
                fragment.setBackAction(new Runnable() {
                    @Override
                    public void run() {
                        if (fragment != null) {
                            fragment.releaseGpuImage();
                            fragment.close();
                            fragment = null;
                        }

                        if (isRetry == false)
                            startActivity(new Intent(ActivityCamera.this, ActivityCameraInternal.class));
                        else
                            setResult(1989);

                        finish();
                    }
                });

                // move view up by navigation bar height
                RelativeLayout layout = (RelativeLayout) findViewById(R.id.ly_fragment);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
                // A bottom margin equal to the navigation-bar height keeps the fragment above that
                // bar.
                params.setMargins(0, 0, 0, DisplayHelper.getInstance(this).getNavBarHeight());
                findViewById(R.id.ly_fragment).setLayoutParams(params);

                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.ly_fragment, fragment, "fragment_edit");
                // Committing with state loss allowed means the replace still happens even if the
                // activity state was already saved.
                transaction.commitAllowingStateLoss();

                // Marks first use as done, so the next launch without the retry extra goes
                // straight to the camera.
                if (preferencesEditor != null) {
                    preferencesEditor.putBoolean("isCameraFirst", false).apply();
                }
            }
        }

        // Runs on every path, including the ones that have already called finish().
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }

    /**
     * Writes the bitmap to savePath/saveName in the given format and quality and returns true; on
     * an IOException it logs, closes the stream if it was opened, and returns false.
     */
    public boolean saveBitmap(File savePath, String saveName, Bitmap bm, Bitmap.CompressFormat format, int quality) {
        File f = new File(savePath, saveName);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(f);
            bm.compress(format, quality, fos);
            fos.close();
            return true;
        } catch (IOException e) {
            Log.e("app", e.getMessage());
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return false;
        }
    }

    /**
     * A null manager or name counts as not installed; otherwise the package is installed when
     * getPackageInfo does not throw NameNotFoundException.
     */
    private boolean isPackageInstalled(String packageName, PackageManager packageManager) {

        if (packageManager != null && packageName != null) {
            try {
                packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }
}
