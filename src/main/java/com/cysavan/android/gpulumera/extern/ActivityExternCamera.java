/*
 * Serves camera requests from other apps by forwarding them to ActivityCameraInternal.
 * checkMediaAndStorage reads the launching action. An IMAGE_CAPTURE request records the caller's
 * EXTRA_OUTPUT in the shared AppState.lastCaptureUri and later starts the camera for a result. A
 * still-image-camera request starts the camera without expecting a result, and any other action
 * finishes. The camera starts only once CAMERA is granted, as checked by showUpdateDialog from the
 * base pre-draw hook or onNewIntent, or reported through onPermissionsGranted for code 13.
 */
package com.cysavan.android.gpulumera.extern;

import app.filter.ui.AppState;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.elvaren.android.pictail.sub1.R;

import app.ui.base.BaseActivity;
import app.ui.base.tracking.TrackingManager;
import app.ui.base.util.DebugLog;

import java.util.ArrayList;

public class ActivityExternCamera extends BaseExternActivity {
    /**
     * checkStoragePath tests mIsImageCaptureIntent first, so a capture request takes precedence
     * even if an earlier still-camera launch left this flag set.
     */
    private boolean mIsStillImageCamera = false;
    private boolean mIsImageCaptureIntent = false;

    private void checkStoragePath() {
        if (this.mIsImageCaptureIntent) {
            Intent m = new Intent(this, ActivityCameraInternal.class);
            m.putExtra("isImageCaptureIntent", true);
            // Request code 1 is the one onActivityResult answers; the extra tells the camera
            // screen that it is serving a capture request.
            startActivityForResult(m, 1);
        } else if (this.mIsStillImageCamera) {
            Intent imageIntent = new Intent(this, ActivityCameraInternal.class);
            imageIntent.putExtra("isImageCaptureIntent", false);
            // Started without a result, so onActivityResult is not reached from this path.
            startActivity(imageIntent);
        }
    }

    private void checkMediaAndStorage() {
        String action = this.getIntent().getAction();

        if (action != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            this.mIsImageCaptureIntent = true;
            this.registerMediaReceiver();
        } else if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(action)) {
            this.mIsImageCaptureIntent = false;
            this.mIsStillImageCamera = true;
            this.registerMediaReceiver();
        } else {
            this.mIsImageCaptureIntent = false;
            this.finish();
        }

        DebugLog.debug("mIsImageCaptureIntent action " + action + " | " + getIntent().hasExtra(MediaStore.EXTRA_OUTPUT));
    }

    private void registerMediaReceiver() {
        if (getIntent() == null) {
            return;
        }

        final Bundle i = getIntent().getExtras();

        // Only capture requests touch AppState.lastCaptureUri; a still-camera launch leaves any
        // earlier value in place.
        if (this.mIsImageCaptureIntent) {
            if (i != null && i.getParcelable(MediaStore.EXTRA_OUTPUT) != null) {
                // The caller's EXTRA_OUTPUT is kept in shared AppState for the camera screen.
                AppState.lastCaptureUri = (Uri) i.getParcelable(MediaStore.EXTRA_OUTPUT);
            } else {
                // Without an EXTRA_OUTPUT the camera saves a normal shot and returns its Uri.
                AppState.lastCaptureUri = null;
            }

            DebugLog.debug("mIsImageCaptureIntent C.mSaveUri : " + AppState.lastCaptureUri);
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
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The camera's reply carries the saved Uri as an EXTRA_OUTPUT extra, which is
                    // passed back to the caller under the same key.
                    Uri uri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    if (uri != null) {
                        Intent i = new Intent();
                        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        setResult(RESULT_OK, i);
                        DebugLog.debug("uri : " + uri.getPath());
                    } else {
                        Intent i = new Intent();
                        i.setData(uri);
                        setResult(RESULT_OK, i);
                        DebugLog.debug("uri2 : " + uri);
                    }
                } else {
                    setResult(RESULT_OK);
                }
            } else {
                // Cancel and any other result code are passed straight through with no data.
                setResult(resultCode);
            }
        }

        // Runs for every request code, so any result that comes back ends this activity.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extern_camera);

        DebugLog.debug("external take picture request start");

        this.checkMediaAndStorage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Because of setIntent above, this re-reads the new action; showUpdateDialog then
        // re-checks CAMERA and starts the camera again when it is granted.
        this.checkMediaAndStorage();
        showUpdateDialog();
    }

    @Override
    protected void showUpdateDialog() {
        super.showUpdateDialog();
        if(checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA}, 13) == BaseActivity.PermissionState.ALL_GRANTED) {
            checkStoragePath();
        }
    }
}
