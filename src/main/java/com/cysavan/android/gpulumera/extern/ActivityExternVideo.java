package com.cysavan.android.gpulumera.extern;

import app.filter.ui.AppState;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.cysavan.android.gpulumera.camera.ActivityCameraExtern;
import com.elvaren.android.pictail.sub1.R;

import app.base.AppFlags;
import app.ui.base.BaseActivity;
import app.ui.base.tracking.TrackingManager;
import app.ui.base.util.DebugLog;

import java.util.ArrayList;

/**
 * Entry point for external ACTION_VIDEO_CAPTURE. It opens the camera in video mode and returns the
 * recorded URI.
 */
public class ActivityExternVideo extends BaseExternActivity {
    private boolean mIsVideoCaptureIntent = false;

    private void checkStoragePath() {
        if (this.mIsVideoCaptureIntent) {
            Intent m = new Intent(this, com.cysavan.android.gpulumera.camera.ActivityCameraExtern.class);
            // Always true at this point, because of the surrounding check.
            m.putExtra("isVideoCaptureIntent", this.mIsVideoCaptureIntent);
            startActivityForResult(m, 1);
        }
    }

    private void checkMediaAndStorage() {
        String action = this.getIntent().getAction();
        // Any other action, including a missing one, closes the activity.
        if (action != null && MediaStore.ACTION_VIDEO_CAPTURE.equals(action)) {
            this.mIsVideoCaptureIntent = true;
            this.registerMediaReceiver();
        } else {
            this.mIsVideoCaptureIntent = false;
            finish();
        }

        DebugLog.debug("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
    }

    private void registerMediaReceiver() {
        if (getIntent() == null) {
            return;
        }

        final Bundle i = getIntent().getExtras();

        if (this.mIsVideoCaptureIntent) {
            if (i != null) {
                // The caller's EXTRA_OUTPUT is stored for the camera screen. It is null when
                // absent, and an empty Uri is stored when there are no extras.
                AppState.lastCaptureUri = (Uri) i.getParcelable(MediaStore.EXTRA_OUTPUT);
            } else {
                AppState.lastCaptureUri = Uri.parse("");
            }

            DebugLog.debug("isVideoCaptureIntent C.mSaveUri : " + AppState.lastCaptureUri);
        }
    }

    @Override
    protected void onPermissionsResult(int requestCode, ArrayList<String> permissions, ArrayList<String> grantResults,
                                       boolean isProcessedPermissionAll) {
        super.onPermissionsResult(requestCode, permissions, grantResults, isProcessedPermissionAll);
        switch (requestCode) {
            case 13:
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
        if (requestCode == 1) {
            // The result code is ignored. Only a non-null data URI sets RESULT_OK. Otherwise the
            // activity finishes with the default RESULT_CANCELED.
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    Intent i = new Intent();
                    i.setData(uri);
                    setResult(RESULT_OK, i);
                    DebugLog.debug("uri : " + uri.getPath());
                }
            }
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extern_camera);

        DebugLog.debug("external take video request start");

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the lower.
        // For example, 0x30000 is 3.0 and 0x20002 is 2.2, which gives false.
        ConfigurationInfo ci = am.getDeviceConfigurationInfo();
        // OpenGL ES 3.0 or newer
        AppFlags.glEs3Supported = ci.reqGlEsVersion >= 0x30000;

        // The GLES flag is set before this call, so it is in place before the camera can be
        // started.
        this.checkMediaAndStorage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.checkMediaAndStorage();
        showUpdateDialog();
    }

    @Override
    protected void showUpdateDialog() {
        super.showUpdateDialog();
        // All four permissions must be granted before recording starts. Otherwise it starts from
        // onPermissionsGranted(13).
        if(checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 13) == BaseActivity.PermissionState.ALL_GRANTED) {
            checkStoragePath();
        }
    }
}
