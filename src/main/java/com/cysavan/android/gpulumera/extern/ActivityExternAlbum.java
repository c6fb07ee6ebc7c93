/*
 * Serves a GET_CONTENT request from another app by opening the in-app album and handing the picked
 * item's Uri back to the caller. onCreate checks the launching action and finishes for any other
 * action. The base class's pre-draw hook then calls showUpdateDialog, which requests storage
 * permissions under code 13. Once they are granted, either at once or through
 * onPermissionsGranted, checkStoragePath starts ActivityAlbum for result 1000. onActivityResult
 * copies the returned Uri into this activity's result and finishes.
 */
package com.cysavan.android.gpulumera.extern;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.elvaren.android.pictail.sub1.R;

import app.ui.base.BaseActivity;
import app.ui.base.tracking.TrackingManager;
import app.ui.base.util.DebugLog;

import java.util.ArrayList;

public class ActivityExternAlbum extends BaseExternActivity {
    /**
     * Set only for a GET_CONTENT launch; it gates both starting the album and handling the album's
     * result.
     */
    private boolean mIsImageGetIntent;

    private void checkStoragePath() {
        if (this.mIsImageGetIntent) {
            Intent m = new Intent(this, ActivityAlbum.class);
            m.putExtra("isImageGetIntent", true);
            // Request code 1000 is the one onActivityResult matches on.
            startActivityForResult(m, 1000);
        }
    }

    private void checkMediaAndStorage() {
        String action = this.getIntent().getAction();

        if (action != null && Intent.ACTION_GET_CONTENT.equals(action)) {
            this.mIsImageGetIntent = true;
        } else {
            // Any other action, including a missing one, ends the activity without setting a
            // result.
            this.finish();
        }

        DebugLog.debug("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(Intent.EXTRA_STREAM));
    }

    @Override
    protected void onPermissionsResult(int requestCode, ArrayList<String> permissions, ArrayList<String> grantResults,
            boolean isProcessedPermissionAll) {
        super.onPermissionsResult(requestCode, permissions, grantResults, isProcessedPermissionAll);
        switch (requestCode) {
            case 13:
                // A result reported for request 13 ends the activity; the album is started only
                // from onPermissionsGranted or showUpdateDialog.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
        switch (requestCode) {
            case 13:
                this.checkStoragePath();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPreDrawReady() {
        super.onPreDrawReady();
        try {
            TrackingManager.getInstance(this).logEvent("APP_OPEN", "App", "Open", "etc");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mIsImageGetIntent && requestCode == 1000) {
            // Only the data Uri is forwarded and extras from the album are dropped; RESULT_OK
            // without data, or any other result code, leaves the activity open.
            if (resultCode == RESULT_OK && data != null) {
                Intent i = new Intent();
                i.setData(data.getData());
                setResult(RESULT_OK, i);
                this.finish();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_edit);
        this.checkMediaAndStorage();

        DebugLog.debug("external image request start");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent has to come first so checkMediaAndStorage reads the new action rather than the
        // one the activity was created with.
        setIntent(intent);
        this.checkMediaAndStorage();
        showUpdateDialog();
    }

    @Override
    protected void showUpdateDialog() {
        super.showUpdateDialog();
        // If a permission is still missing, the request is made here and the flow continues in
        // onPermissionsGranted.
        if(checkAndRequestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 13) == BaseActivity.PermissionState.ALL_GRANTED) {
            checkStoragePath();
        }
    }
}
