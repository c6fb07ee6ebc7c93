/*
 * Takes an image sent by another app through a SEND, SENDB or EDIT intent, stores it in the shared
 * AppState, and opens it in the filter editor fragment. onCreate and onNewIntent both call
 * showClearStorageAlert, which sets pendingImport for those actions and calls
 * showMoveToExternalAlert. That method turns a content URI into a file URI with a real path where
 * it can, and schedules a close for extensions other than jpg, jpeg or png. showUpdateDialog asks
 * for both storage permissions under request code 13, and checkMediaAndStorage loads the image
 * either right away or from onPermissionsGranted. While the editor is present it handles back
 * presses first.
 */
package com.cysavan.android.gpulumera.extern;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.ui.base.BaseActivity;
import app.ui.base.util.DebugLog;
import app.ui.base.util.MessageHandler;
import app.edit.fragment.FilterEditScreen;
import app.filter.ui.AppState;

import com.cysavan.android.gpulumera.util.Util;
import com.elvaren.android.pictail.sub1.R;

import java.util.ArrayList;

/**
 * Entered from another app's share or edit intent. It stores the incoming image URI in
 * AppState.imageUri and opens it in the filter editor once both storage permissions are
 * granted.
 */
public class ExternalImageEditActivity extends BaseExternActivity {

    /**
     * Created lazily by showFragment on the first load and reused after that; it is null until
     * checkMediaAndStorage has run once.
     */
    protected FilterEditScreen editFragment = null;
    /**
     * Set by showFragment as soon as the transaction is committed, so the editor counts as present
     * before isVisible() turns true; the commit runs asynchronously. A back press that closes the
     * activity clears it again.
     */
    private boolean editFragmentAdded = false;

    /**
     * Becomes false when an unsupported extension is seen, and nothing here sets it back, so later
     * permission grants for this activity never open the editor.
     */
    private boolean imageSupported = true;

    /**
     * True only after an accepted action, and cleared again when the intent has neither data nor
     * extras or when the editor fails to load the image.
     */
    private boolean pendingImport = false;

    /**
     * Shows the editor and loads AppState.imageUri. If the load fails, the flag is cleared
     * and the activity closes.
     */
    private void checkMediaAndStorage() {
        if (pendingImport) {
            showFragment("frag_edit", false);
            editFragment.setEditMode(false);
            if (editFragment.setImage(AppState.imageUri)) {
                DebugLog.Logger.log("success");
            } else {
                DebugLog.Logger.log("fail");
                pendingImport = false;
                finish();
            }
        }
    }

    /**
     * Used by isBackDisabled to decide whether a back press goes to the editor; it is true only
     * when the editor exists and is either visible or already added.
     */
    private boolean registerMediaReceiver() {
        return editFragment != null && (editFragment.isVisible() || editFragmentAdded);
    }

    private void showClearStorageAlert() {
        String action = getIntent().getAction();
        if (action != null) {
            // The actions are matched exactly, so an intent with any other action, or with none,
            // closes the activity.
            if (Intent.ACTION_SEND.equals(action) || "android.intent.action.SENDB".equals(action) || Intent.ACTION_EDIT.equals(action)) {
                pendingImport = true;
                showMoveToExternalAlert();
            } else {
                finish();
            }
        } else {
            finish();
        }

        // This still runs after finish(), because finish() only schedules the close and does not
        // leave the method.
        DebugLog.Logger.log("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(Intent.EXTRA_STREAM));
    }

    private void showMoveToExternalAlert() {
        if (getIntent() == null) {
            return;
        }

        Bundle bundle = getIntent().getExtras();
        if (pendingImport) {
            // When there is neither data nor extras, AppState.imageUri keeps whatever it held
            // before, and the extension check below still looks at that older value.
            if (bundle == null && getIntent().getData() == null) {
                pendingImport = false;
            } else {
                // The data URI wins over EXTRA_STREAM: an EDIT intent usually carries data, while
                // SEND carries the stream extra. In this branch bundle cannot be null when the
                // data is null.
                if (getIntent().getData() != null) {
                    AppState.imageUri = getIntent().getData();
                } else {
                    AppState.imageUri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
                }

                DebugLog.Logger.log("C.mSaveUri pre : " + AppState.imageUri);

                if (AppState.imageUri != null && !AppState.imageUri.toString().contains("file://") && !AppState.imageUri.toString().contains("file:///")) {
                    try {
                        AppState.imagePath = Util.getRealPathFromURI(this, AppState.imageUri);
                        AppState.imageUri = Uri.parse("file://" + AppState.imagePath);
                    } catch (Exception e) {
                        // The editor then reads the content URI itself (AppState.imageUri).
                        DebugLog.Logger.log("robin exception : " + e.toString());
                    }
                }

                DebugLog.Logger.log("C.mSaveUri post: " + AppState.imageUri);
            }
        }

        if (AppState.imageUri != null) {
            // The extension is the text after the last dot of the path. For example
            // "/sdcard/DCIM/a.JPG" gives "JPG", which passes because the match ignores case. A
            // path with no dot gives the whole path, because lastIndexOf returns -1 and -1 + 1 is
            // 0.
            String extension = AppState.imageUri.getPath().substring(AppState.imageUri.getPath().lastIndexOf(".") + 1);
            if (!extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg") && !extension.equalsIgnoreCase("png")) {
                imageSupported = false;
                try {
                    Toast.makeText(ExternalImageEditActivity.this, extension + " " + getString(R.string.image_not_supported), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DebugLog.Logger.log("fail - extension : " + extension);
                // The close waits 2000 ms, so the toast appears while the activity is still open.
                new MessageHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        }

    }


    /**
     * For request 13 any result that reaches this callback ends the activity; granted requests for
     * the same code are handled in onPermissionsGranted.
     */
    @Override
    protected void onPermissionsResult(int requestCode, ArrayList<String> perms, ArrayList<String> grantResults, boolean denied) {
        super.onPermissionsResult(requestCode, perms, grantResults, denied);
        switch (requestCode) {
            case 13:
                finish();
                break;
        }
    }

    /**
     * Covers a grant that comes later from the system dialog; the image is loaded only if its
     * extension was accepted.
     */
    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        switch (requestCode) {
            case 13:
                if (imageSupported) {
                    checkMediaAndStorage();
                }
                break;
        }
    }

    /**
     * While the editor is present, back goes to it first. If it returns false it did not use the
     * press, so the flag is cleared and the activity closes, and false is returned.
     */
    @Override
    public boolean isBackDisabled() {
        if (registerMediaReceiver()) {
            boolean backHandled = editFragment.handleBackPressed();
            if(editFragment != null) {
                if(!backHandled) {
                    editFragmentAdded = false;
                    finish();
                }
            } else {
                editFragmentAdded = false;
                finish();
            }

            return backHandled;
        }
        return super.isBackDisabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_edit);

        // Reads the starting intent, which fills AppState before any permission check.
        showClearStorageAlert();
    }


    /**
     * Its value is passed to the editor as the "navFunction" argument; here it is always null, and
     * because it is protected a subclass can give another value.
     */
    protected String checkStoragePath() {
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The duplicate check is made only when an earlier import resolved a file path to compare
        // against.
        if(AppState.imagePath != null) {
            // The same image sent again keeps the editor as it is. A URI without a file path
            // behind it is imported as a new image.
            try {
                if(intent != null && intent.getExtras() != null && intent.getAction() != null
                        && ("android.intent.action.SEND".equals(intent.getAction())
                            || "android.intent.action.SENDB".equals(intent.getAction()))
                        && intent.hasExtra(Intent.EXTRA_STREAM)) {
                    Uri newUri = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
                    String str = Util.getRealPathFromURI(this,newUri);
                    if(AppState.imagePath.equals(str))
                        return;
                }
                else if (intent != null && intent.getData() != null && intent.getAction() != null
                        && "android.intent.action.EDIT".equals(intent.getAction())) {
                    Uri newUri = intent.getData();
                    String str = Util.getRealPathFromURI(this,newUri);
                    if(AppState.imagePath.equals(str))
                        return;
                }
            } catch (Exception e) {
                DebugLog.Logger.log("robin exception : " + e.toString());
            }
        }

        // The new intent is stored first, because showClearStorageAlert and
        // showMoveToExternalAlert read it back through getIntent().
        setIntent(intent);
        showClearStorageAlert();
        // Asks for the permissions again, and loads the image right away if they are already held.
        showUpdateDialog();
    }

    @Override
    protected void showUpdateDialog() {
        super.showUpdateDialog();
        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // When either permission is missing, request 13 stays open and the load happens later in
        // onPermissionsGranted.
        boolean permGranted = checkAndRequestPermissions(perms, 13) == BaseActivity.PermissionState.ALL_GRANTED;
        if (permGranted && imageSupported) {
            checkMediaAndStorage();
        }
    }

    /**
     * Only "frag_edit" is handled. The first call creates the editor and puts it in ly_edit, and
     * later calls only show it again if it is hidden. commitAllowingStateLoss lets the commit go
     * through even after the state has been saved.
     */
    private void showFragment(String TAG, boolean addToBack) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (TAG) {
            case "frag_edit": {
                if (editFragment == null) {
                    editFragment = new FilterEditScreen();
                    Bundle bundle = new Bundle();
                    bundle.putString("navFunction", checkStoragePath());
                    editFragment.setArguments(bundle);
                    fragmentTransaction.replace(R.id.ly_edit, editFragment, TAG);
                    fragmentTransaction.commitAllowingStateLoss();
                } else if (editFragment.isHidden()) {
                    fragmentTransaction.show(editFragment);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                editFragmentAdded = true;
                break;
            }
        }
    }
}
