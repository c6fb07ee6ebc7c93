package com.cysavan.android.gpulumera.extern;

import app.filter.ui.AppState;

import android.Manifest;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.cysavan.android.gpulumera.base.PictailBaseActivity;

import app.config.RemoteConfigManager;
import app.ui.base.util.DebugLog;

/**
 * Shared base for the external entry activities. showUpdateDialog is the hook subclasses use to
 * request their own permissions once the first draw is ready.
 */
public class BaseExternActivity extends com.cysavan.android.gpulumera.base.PictailBaseActivity {
    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
    }

    @Override
    protected void onPreDrawReady() {
        super.onPreDrawReady();
        showUpdateDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so Firebase is set up before the parent setup.
        FirebaseApp.initializeApp(getApplicationContext());
        super.onCreate(savedInstanceState);
        if(preferences != null) {
            // Uses AppState.pictailDir when no save path has been stored.
            AppState.pictailDirPath = preferences.getString("imageSavePath", AppState.pictailDir);
        }
        // Code 10 is not handled by any subclass, since they react only to 13.
        checkAndRequestPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK}, 10);
        DebugLog.debug("external image request start");
    }

    protected void showUpdateDialog() {

    }

    @Override
    protected void onDestroy() {
        RemoteConfigManager.getInstance(getApplicationContext()).destroyImageLoader();
        super.onDestroy();
        System.runFinalizersOnExit(true);
        // Ends the whole process after teardown, which also clears static state such as AppState
        // for the next launch.
        System.exit(0);
    }
}
