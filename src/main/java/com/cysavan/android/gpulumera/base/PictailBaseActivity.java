/*
 * Keeps the saved image folder usable, loads remote settings, and shows in-layout toasts and an
 * update prompt for the activities that extend it. onCreate opens the "pictail_pref" preferences
 * that nearly every other method reads and writes. onResume registers a media receiver and runs
 * checkStoragePath, and onPause unregisters the receiver. The storage check, its three alerts and
 * the folder-picker results all write the "imageSavePath" key and the shared
 * AppState.pictailDirPath, then notify subclasses through onStoragePathChanged or
 * onStorageChanged. The fetch started by disableOrientation ends in applyRemoteConfig, which
 * stores values, may show the update dialog and then calls onRemoteConfigReady.
 */
package com.cysavan.android.gpulumera.base;

import render.filter.GpuFilterProvider;
import app.base.AppFlags;
import app.ui.base.BaseActivity;
import app.ui.base.animation.effect.AnimationType;
import app.ui.base.animation.effect.AnimatorFactory;
import app.ui.fragment.DisplayConstants;
import app.display.DisplayHelper;
import app.ui.base.tracking.TrackingManager;
import app.ui.base.util.FontManager;
import app.ui.base.util.DebugLog;
import app.config.RemoteConfigManager;
import app.config.StorageUtils;
import app.filter.ui.AppState;
import app.filter.ui.BottomMenuStyle;
import app.filter.ui.FontLoader;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.elvaren.android.pictail.sub1.R;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.RippleClickListener;
import com.cysavan.android.gpulumera.ui.AppDialog;
import com.cysavan.android.gpulumera.ui.directory.DocumentTreeHelper;
import com.cysavan.android.gpulumera.ui.directory.DirectoryChooserConfig;
import com.cysavan.android.gpulumera.ui.directory.DirectoryChooserFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Implements the directory-chooser listener itself, so the fragment built in showFolderPicker or
 * showInsufficientStorageAlert reports back to onSelection, onNoSelection and onCancelled here.
 */
public class PictailBaseActivity extends BaseActivity implements
    View.OnClickListener, RippleClickListener, DirectoryChooserFragment.DirectoryChooserListener {

  /**
   * Holds whichever storage alert is currently shown. checkStoragePath dismisses it before
   * deciding again, and each alert's buttons dismiss through this field rather than through the
   * dialog passed to them.
   */
  private AppDialog dialog;
  /**
   * Stops the storage check from running again while an alert is pending. It is set before the
   * decision and cleared either directly when the path is usable or by the shown alert's dismiss
   * listener.
   */
  private boolean storageChecking = false;

  /**
   * Set only when the fallback chooser fragment is shown, on releases below Lollipop other than
   * KitKat. The listener callbacks dismiss it without a null check.
   */
  private DirectoryChooserFragment folderPicker;


  //Update Dialog 관련
  private int promoteUpdateVersion = -1;
  /**
   * Toggled by the update dialog's checkbox. When it is true, the negative button stores the
   * opt-out together with promoteUpdateVersion, which is -1 until applyRemoteConfig reads it.
   */
  private boolean dontShowAgain = false;

  /**
   * A new receiver is created on each registration. receiverRegistered tracks whether one is
   * currently registered, so resume and pause pair up without registering twice.
   */
  private BroadcastReceiver mediaReceiver = null;
  private boolean receiverRegistered = false;

  /**
   * Update Dialog를 보여준다.
   */
  private void showUpdateDialog() {
    // The positive button opens the store listing for this package name. The negative button
    // records the opt-out only when the checkbox is ticked; otherwise the prompt can appear on the
    // next config fetch.
    final AppDialog customDialog = new AppDialog(
        PictailBaseActivity.this, getString(R.string.plz_update),
        new CustomDialog.DialogButtonListener() {
          @Override
          public void onPositiveClick(CustomDialog dlg) {
            dlg.dismiss();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(intent);
          }

          @Override
          public void onNegativeClick(CustomDialog dlg) {
            // Saves both the false flag and the promoted version. applyRemoteConfig then prompts
            // again only when a higher version is promoted, e.g. saved 40 with 41 now promoted
            // shows it, while 40 again does not.
            if (preferencesEditor != null && dontShowAgain) {
              preferencesEditor.putBoolean("isShowRecommandUpdate", false);
              preferencesEditor.putInt("isLastMinimumVersion", promoteUpdateVersion);
              preferencesEditor.apply();
            }
            dlg.dismiss();
          }
        }) {
      @Override
      protected void bindViews() {
        super.bindViews();
        rootLayout = findViewById(R.id.ly_dialog_root);
        dialogLayout = findViewById(R.id.ly_dialog);
        // Sizes the spacer view inside the root layout to the status bar height.
        DisplayHelper.setViewHeight(AppState.statusBarHeight, rootLayout.findViewById(R.id.dummy_softkey));
        final View confirmBtn = dialogLayout.findViewById(R.id.btn_dont_show_again);
        final ImageView check = dialogLayout.findViewById(R.id.iv_dont_show_again);
        // Keeps both drawable instances so the click handler can tell the current state by
        // reference, comparing getDrawable() against these exact objects.
        final Drawable unCheck = getResources().getDrawable(R.drawable.pic_ic_cb);
        final Drawable checked = getResources().getDrawable(R.drawable.pic_ic_cb_sel);
        // The ticked box is tinted with a fixed ARGB color that the toast code also uses, with a
        // different alpha.
        checked.setColorFilter(0xFFFFAEB4,
            PorterDuff.Mode.SRC_ATOP);
        check.setImageDrawable(unCheck);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (check != null) {
              // Identity comparison works only because setImageDrawable was given these same
              // instances. Any other drawable leaves both the image and dontShowAgain unchanged.
              if (check.getDrawable() == unCheck) {
                check.setImageDrawable(checked);
                dontShowAgain = true;
              } else if (check.getDrawable() == checked) {
                check.setImageDrawable(unCheck);
                dontShowAgain = false;
              }
            }
          }
        });
        // Styles the title only when the base dialog has created a title view.
        if(titleView != null)
          BottomMenuStyle.getInstance(getContext())
              .applyTypeface(FontLoader.bodyTypeface,R.dimen.custom_dialog_user_input_title_text_size,titleView);
      }

      @Override protected void onCustomContentBound(View contentView) {
        final TextView secondButton = contentView.findViewById(R.id.tv_dont_show_again);
        if(screenHelper != null) {
          // Gives the "don't show again" label the default font and a 5 dp left margin converted
          // to pixels by screenHelper.
          screenHelper.applyTypeface(FontManager.defaultTypeface, R.dimen.custom_dialog_rate_btn_again_text_size, secondButton);
          ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)secondButton.getLayoutParams();
          param.leftMargin = screenHelper.dpToPx(5);
          secondButton.setLayoutParams(param);
        }
        if(dialogLayout != null) {
          ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) dialogLayout.getLayoutParams();
          // Fixes the card height to a quarter of the screen height, e.g. 480 px on a screen 1920
          // px tall.
          layoutParams.height = (int) (DisplayConstants.screenSize.y / 4f);
          dialogLayout.setLayoutParams(layoutParams);
        }
      }
    };
    // Configures the custom_dialog_update layout before show(), and the overridden callbacks above
    // look up views in that layout.
    customDialog.setType(CustomDialog.DialogType.CUSTOM);
    customDialog.setTitle(AppDialog.DialogStyle.CUSTOM.toString());
    customDialog.setLayoutResource(R.layout.custom_dialog_update);
    customDialog.show();
  }

  /**
   * Decides whether the saved image path is still on available storage. Document URIs are
   * classified by the volume id before the first colon of their document id, and plain paths by
   * whether they contain the secondary storage directory. When that storage is missing, it shows
   * one alert and leaves storageChecking true until the alert is dismissed. An empty saved path
   * skips the check, and storageChecking stays false.
   */
  @SuppressLint("NewApi")
  private void checkStoragePath() {

    if (storageChecking) {
      return;
    }

    String currentSavePath = preferences != null ? preferences.getString("imageSavePath", "") : "";
    // Drops any alert still on screen before deciding again.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      dialog = null;
    }
    if (!currentSavePath.isEmpty()) {
      final Uri currentUri = Uri.parse(currentSavePath);
      storageChecking = true;

      DebugLog.log("morgan check storage " + currentUri);
      boolean externalAvail = StorageUtils.isExternalAvailable();
      boolean secondaryAvail = StorageUtils.isSecondaryAvailable(this);

      DebugLog.log(
          "morgan check storage2 " + externalAvail + " " + secondaryAvail + " " + StorageUtils.isDocumentUri(
              currentUri));
      if (StorageUtils.isDocumentUri(currentUri)) {
        // For a tree document id such as "primary:DCIM/Pictail", split(":")[0] yields "primary".
        // Any other prefix is handled as a secondary volume.
        String vId = DocumentsContract.getDocumentId(currentUri).split(":")[0];
        DebugLog.log("morgan check storage3 " + vId);
        if ("primary".equalsIgnoreCase(vId)) {
          // Primary volume missing: if a secondary volume exists, offer to pick a new folder; if
          // neither is available, show the plain alert.
          if (!externalAvail) {
            if (secondaryAvail) {
              //Insufficient external memory
              DebugLog.log("morgan check storage4 ");
              showInsufficientStorageAlert();
            } else {
              //All storages not available
              DebugLog.log("morgan check storage4-1 ");
              showClearStorageAlert();
            }
          } else {
            // Storage is present, so the check ends without an alert and can run again on the next
            // resume.
            storageChecking = false;
          }
        } else {
          // Secondary volume missing: if external storage is available, offer to switch back to
          // recentSavePath; otherwise show the plain alert.
          if (!secondaryAvail) {
            if (externalAvail) {
              DebugLog.log("morgan check storage5 ");
              showMoveToExternalAlert();
            } else {
              DebugLog.log("morgan check storage6 ");
              showClearStorageAlert();
            }
          } else {
            storageChecking = false;
          }
        }
      } else {
        // A plain path counts as secondary storage when it contains the secondary directory
        // string. A null or empty directory sends every plain path to the external branch below.
        String secondaryDir = StorageUtils.getSecondaryDir(this);
        if (secondaryDir != null && !secondaryDir.isEmpty() && currentSavePath.contains(
            secondaryDir)) {
          if (!secondaryAvail) {
            if (externalAvail) {
              DebugLog.log("morgan check storage7 ");
              showMoveToExternalAlert();
            } else {
              DebugLog.log("morgan check storage8 ");
              showClearStorageAlert();
            }
          } else {
            storageChecking = false;
          }
        } else {
          if (!externalAvail) {
            if (secondaryAvail) {
              //Insufficient external memory
              DebugLog.log("morgan check storage9 ");
              showInsufficientStorageAlert();
            } else {
              DebugLog.log("morgan check storage10 ");
              //All storages not available
              showClearStorageAlert();
            }
          } else {
            storageChecking = false;
          }
        }
      }
    }
  }

  private void checkMediaAndStorage() {
    // Registers at most once per resume cycle, then checks the path at once so storage removed
    // while paused is noticed.
    if (!receiverRegistered) {
      registerMediaReceiver();
    }
    checkStoragePath();
  }

  /**
   * On a media removal, eject or bad-removal broadcast, resets the saved path to the default
   * AppState.pictailDir and calls onStorageChanged. This happens only when a non-empty path other
   * than the default was saved, so repeated broadcasts do nothing once the default is stored.
   */
  private void registerMediaReceiver() {
    mediaReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED) || action.equalsIgnoreCase(
            Intent.ACTION_MEDIA_BAD_REMOVAL) || action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
          if (preferences != null) {
            String defaultSavePath = preferences.getString("imageSavePath", "");
            if (!defaultSavePath.isEmpty() && !defaultSavePath.equalsIgnoreCase(
                AppState.pictailDir)) {
              AppState.pictailDirPath = AppState.pictailDir;
              if (preferencesEditor != null) {
                preferencesEditor.putString("imageSavePath", AppState.pictailDir);
                preferencesEditor.apply();
              }
              onStorageChanged();
            }
          }
        }
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
    filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    filter.addAction(Intent.ACTION_MEDIA_EJECT);
    // Media broadcasts carry a file: data URI, and a filter that declares no data scheme does not
    // match intents that have data, so this line is needed for any match.
    filter.addDataScheme("file");
    registerReceiver(mediaReceiver, filter);
    receiverRegistered = true;
  }

  /**
   * Subclass hook, called after a media broadcast has reset the save path to the default. Empty
   * here.
   */
  protected void onStorageChanged() {
  }

  /**
   * Informational alert with no state change: both buttons only dismiss, and the dismiss listener
   * clears storageChecking.
   */
  private void showClearStorageAlert() {
    dialog = new AppDialog(this, "", getString(R.string.clear_storage_alert), new CustomDialog.DialogButtonListener() {
      @Override
      public void onPositiveClick(CustomDialog dlg) {
        dialog.dismiss();
      }

      @Override
      public void onNegativeClick(CustomDialog dlg) {
        dialog.dismiss();
      }
    });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        storageChecking = false;
      }
    });
    dialog.show();
  }

  /**
   * The positive button restores "recentSavePath", falling back to AppState.pictailDir when none
   * is stored. It writes the path with a synchronous commit and then reports it through
   * onStoragePathChanged.
   */
  private void showMoveToExternalAlert() {
    dialog = new AppDialog(this, "", getString(R.string.move_to_external_alert),
        new CustomDialog.DialogButtonListener() {
          @Override
          public void onPositiveClick(CustomDialog dlg) {
            if (preferences != null) {
              AppState.pictailDirPath = preferences.getString("recentSavePath", AppState.pictailDir);
              if (preferencesEditor != null) {
                preferencesEditor.putString("imageSavePath", AppState.pictailDirPath);
                preferencesEditor.commit();
              }
              onStoragePathChanged(AppState.pictailDirPath);
            }
            dialog.dismiss();
          }

          @Override
          public void onNegativeClick(CustomDialog dlg) {
            dialog.dismiss();
          }
        });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        storageChecking = false;
      }
    });
    dialog.show();
  }

  /**
   * Subclass hook that receives the new save path. It gets null when the fallback chooser is
   * cancelled or closed without a choice. Empty here.
   */
  public void onStoragePathChanged(String path) {
  }

  /**
   * The positive button starts the same folder selection as showFolderPicker. Results come back
   * through onActivityResult with request code 2488, or through the chooser listener methods; on
   * KitKat neither branch runs and the alert just closes.
   */
  private void showInsufficientStorageAlert() {
    dialog = new AppDialog(this, "", "저장공간이 부족합니다.\n외장메모리로 경로를 변경해주세요.",
        new CustomDialog.DialogButtonListener() {
          @Override
          public void onPositiveClick(CustomDialog dlg) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              DocumentTreeHelper.getInstance(PictailBaseActivity.this).requestAccess(2488);
            } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
              DirectoryChooserConfig.Builder builder = DirectoryChooserConfig.defaultBuilder();
              String newDirName = "Pictail";
              builder.setNewDirectoryName(newDirName);
              builder.setShowHidden(false);
              builder.setAllowNewDirectory(true);
              folderPicker = DirectoryChooserFragment.newInstance(builder.build(), PictailBaseActivity.this);
              folderPicker.show(getSupportFragmentManager(), null);
            }
            dialog.dismiss();
          }

          @Override
          public void onNegativeClick(CustomDialog dlg) {
            dialog.dismiss();
          }
        });
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        storageChecking = false;
      }
    });
    dialog.show();
  }

  private void unregisterMediaReceiver() {
    // Guarded by the flag because unregistering a receiver that is not registered throws
    // IllegalArgumentException.
    if (receiverRegistered) {
      unregisterReceiver(mediaReceiver);
      receiverRegistered = false;
    }
  }

  /**
   * Looked up from tv_toast in setContentView. It is null when the layout has no such view, and
   * then both toast methods do nothing.
   */
  protected TextView toastView;
  /**
   * Opened in onCreate and shared by the storage, picker and config code, which still null-checks
   * them before use.
   */
  protected SharedPreferences preferences;
  protected SharedPreferences.Editor preferencesEditor;

  @Override
  protected Typeface getTypeface() {
    return FontLoader.bodyTypeface;
  }

  @Override
  public void finish() {
    DebugLog.log("button false finish");
    super.finish();
  }

  /**
   * Fetches the Firebase Remote Config and applies the fetched values.
   */
  protected void disableOrientation() {
    DebugLog.log("serverdata request!!!");
    // Uses a 1800-second cache expiration, so a fetched result younger than 30 minutes is reused
    // without a network request. The listener is scoped to this activity, so it is removed if the
    // activity stops before completion.
    final FirebaseRemoteConfig remoteConfig = RemoteConfigManager.getInstance(PictailBaseActivity.this).getRemoteConfig();
    remoteConfig.fetch(1800).addOnCompleteListener(PictailBaseActivity.this, new OnCompleteListener<Void>() {
      @Override
      public void onComplete(@NonNull Task<Void> task) {
        boolean updated = false;
        if (task.isSuccessful()) {
          // Makes fetched values visible to the get calls. The result is only logged, and
          // applyRemoteConfig runs even after a failed fetch, using whatever values are already
          // active.
          updated = remoteConfig.activateFetched();
        }
        DebugLog.log("serverdata start " + task.isSuccessful() + " " + updated);
        applyRemoteConfig(remoteConfig);
      }
    });
  }

  /**
   * Reports null so subclasses know no folder was picked.
   */
  @Override public void onCancelled() {
    folderPicker.dismiss();
    onStoragePathChanged(null);
  }

  /**
   * Stores the chosen directory in AppState and in preferences, with an asynchronous apply, before
   * notifying subclasses.
   */
  @Override public void onSelection(@NonNull String path) {
    if (path == null) {
      return;
    }
    AppState.pictailDirPath = path;
    folderPicker.dismiss();
    if (preferencesEditor != null) {
      preferencesEditor.putString("imageSavePath", path);
      preferencesEditor.apply();
    }
    onStoragePathChanged(AppState.pictailDirPath);
  }

  /**
   * Reports null in the same way as a cancel.
   */
  @Override public void onNoSelection() {
    folderPicker.dismiss();
    onStoragePathChanged(null);
  }

  @Override public void onShow() {
  }

  /**
   * Handles only the document-tree request 2488. On success it persists access to the chosen tree,
   * resolves the URI, tests that it is writable and saves it as the new path. On cancel or failure
   * it falls back to the default directory when no custom path has been saved yet.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 2488) {
      if (resultCode == RESULT_OK) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

          DebugLog.log("morgan 1");

          // Failures while persisting the grant are logged and ignored. The tree is still resolved
          // and probed below.
          try {

            Uri treeUri = data.getData();
            grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            // Keeps only the read and write bits the picker returned, which are the only modes
            // takePersistableUriPermission takes, e.g. read|write plus a persistable flag reduces
            // to read|write.
            int takeFlags = data.getFlags() &
                (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
          } catch (Exception e) {

            DebugLog.log("robin e : " + e.getLocalizedMessage());
          }

          Uri uri = DocumentTreeHelper.getInstance(this).handleResult(requestCode, resultCode, data);
          if (uri != null) {
            if (StorageUtils.isDocumentUri(uri)) {
              // Primary-volume trees are probed and saved as a real filesystem path. Other volumes
              // keep the content URI string, which isPathWritable probes through the document API.
              String vId = DocumentsContract.getDocumentId(uri).split(":")[0];
              String realPath = StorageUtils.getRealPath(this, uri);
              String checkPath = uri.toString();
              if ("primary".equalsIgnoreCase(vId)) {
                checkPath = realPath;
              }

              if (isPathWritable(checkPath)) {
                DebugLog.log("morgan 8 " + realPath + " / " + checkPath);
                AppState.pictailDirPath = checkPath;
                if (preferencesEditor != null) {
                  preferencesEditor.putString("imageSavePath", checkPath);
                  preferencesEditor.commit();
                }

                // Paths not on external storage are also remembered as "recentSavePath", which
                // showMoveToExternalAlert restores later.
                if (!StorageUtils.isOnExternalStorage(this, checkPath)) {
                  if (preferencesEditor != null) {
                    preferencesEditor.putString("recentSavePath", checkPath);
                    preferencesEditor.commit();
                  }
                }

                // Subclasses receive realPath here even when the saved value is the content URI
                // string.
                onStoragePathChanged(realPath);
              } else {
                showToastMessage(getString(R.string.setting_unsupported_path), 700, false);
              }
              // Re-runs the storage check against the newly saved path, which may raise a new
              // alert.
              checkStoragePath();
            } else {
              showToastMessage(getString(R.string.setting_unsupported_path), 700, false);
            }
          }
        }
      } else {
        // Cancelled picker: a missing or default saved path means no custom folder exists yet, so
        // the default directory is used. Otherwise the current AppState.pictailDirPath is kept and
        // reported again.
        boolean isFirstTry = false;
        if (preferences != null) {
          String defaultSavePath = preferences.getString("imageSavePath", "");
          if (defaultSavePath.isEmpty() || defaultSavePath.equalsIgnoreCase(AppState.pictailDir)) {
            isFirstTry = true;
          }
        } else {
          isFirstTry = true;
        }

        if (isFirstTry) {
          AppState.pictailDirPath = AppState.pictailDir;
        }
        onStoragePathChanged(AppState.pictailDirPath);
      }
    }
  }

  /**
   * Subclass hook, called last in applyRemoteConfig after all values are stored. Empty here.
   */
  protected void onRemoteConfigReady() {
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DisplayConstants.label = "pictail_pref";
    // Mode 0 is Context.MODE_PRIVATE. The preferences must be opened before the storage and config
    // code runs, because that code reads them.
    preferences = getSharedPreferences("pictail_pref", 0);
    preferencesEditor = preferences.edit();
    // A stored "isPolicyWithdraw" flag becomes AppState.isDirty, which skips tracking
    // initialization below.
    AppState.isDirty = preferences.getBoolean("isPolicyWithdraw", false);
    RemoteConfigManager.getInstance(getApplicationContext()).initRemoteConfig();
    if (!AppState.isDirty) {
      TrackingManager.getInstance(getApplicationContext()).init();
    }

    // Both flags are reset each time any subclass is created, and logging follows
    // AppFlags.debuggable.
    AppFlags.isTestMode = false;
    AppFlags.isSkipUpdate = false;
    DebugLog.setEnabled(AppFlags.debuggable);

    FontLoader.loadFonts(this);

    setClickable(false);

    GpuFilterProvider.getInstance().init(this);

    BottomMenuStyle
        .getInstance(this)
        .computeLayoutSizes(
            R.dimen.bottom_top,
            R.dimen.bottom_minimum_padding,
            R.drawable.camera_btn_shutter,
            R.dimen.di_btn_camera_circle_size
        );

    setDialogLayouts(R.layout.dialog_permission, R.layout.dialog_permission_item);
  }

  @Override protected void onDestroy() {
    // Dismisses the fallback chooser so it does not outlive the activity that listens to it.
    if (folderPicker != null && !folderPicker.isDetached()) {
      folderPicker.dismiss();
      folderPicker = null;
    }
    super.onDestroy();
  }

  @Override protected void onPause() {
    DebugLog.log("remember " + getLocalClassName());
    // Unregisters before super.onPause, so no media broadcast reaches this activity while it is
    // paused; onResume registers again.
    unregisterMediaReceiver();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    DebugLog.log("remember " + getLocalClassName());
    checkMediaAndStorage();
  }

  /**
   * Starts folder selection: the system document-tree picker with request code 2488 on Lollipop
   * and above, handled in onActivityResult. Older releases other than KitKat get the chooser
   * fragment, which hides hidden folders and can create a "Pictail" folder. On KitKat it does
   * nothing.
   */
  public void showFolderPicker() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      DocumentTreeHelper.getInstance(this).requestAccess(2488);
    } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {

      DirectoryChooserConfig.Builder builder = DirectoryChooserConfig.defaultBuilder();
      String newDirName = "Pictail";
      builder.setNewDirectoryName(newDirName);
      builder.setShowHidden(false);
      builder.setAllowNewDirectory(true);
      folderPicker = DirectoryChooserFragment.newInstance(builder.build(), this);
      folderPicker.show(getSupportFragmentManager(), null);
    }
  }

  // Toast View Init
  @Override
  public void setContentView(int layoutResID) {
    // Runs on every layout change, so a layout without tv_toast sets toastView to null and turns
    // toasts off.
    super.setContentView(layoutResID);
    toastView = (TextView) findViewById(R.id.tv_toast);
    if (toastView != null) {
      toastView.setTypeface(FontLoader.bodyTypeface);
      if (BottomMenuStyle.getInstance(this).isScaleAdjusted()) {
        BottomMenuStyle.getInstance(this).styleText(toastView);
      }
    }
  }

  /**
   * Chooses a tint by outcome; both tints share the 0xCC alpha, about 80 percent opaque.
   * Exceptions from showing the toast are swallowed.
   */
  public void showToastMessage(String message, int duration, boolean isPositive) {
    if (toastView == null) {
      return;
    }

    int color = (isPositive) ? 0xCCFFAEB4 : 0xCCFF2222;
    if (color != Color.WHITE) {
      try {
        showToastWithColor(message, duration, color);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Text and color always update, but the fade-in runs only when the view is not visible, so a
   * visible toast keeps its pending fade-out. After a 400 ms fade-in, a 500 ms fade-out starts
   * after duration ms: duration 700 leaves it fully shown for 700 ms. A negative duration keeps it
   * on screen.
   */
  public void showToastWithColor(String message, final int duration, @ColorInt int backColor) {
    if (toastView == null) {
      return;
    }

    try {
      toastView.setText(message);
      toastView.setBackgroundColor(backColor);

      if (toastView.getVisibility() != View.VISIBLE) {
        AnimatorFactory.AnimatorBuilder builder
            = AnimatorFactory.create(AnimationType.FadeIn);
        builder.setDuration(400);
        builder.setListener(new Animator.AnimatorListener() {
          @Override
          public void onAnimationStart(Animator animation) {
            // Made visible when the fade-in starts so the animation can be seen.
            toastView.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationRepeat(Animator animation) {
          }

          @Override
          public void onAnimationEnd(Animator animation) {

            if (duration >= 0) {
              AnimatorFactory.AnimatorBuilder builder =
                  AnimatorFactory.create(AnimationType.FadeOut);
              builder.setDuration(500);
              builder.setDelay(duration);
              builder.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                  if (toastView != null) {
                    // GONE marks it hidden again, so the next call fades it in anew.
                    toastView.setVisibility(View.GONE);
                  }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
              });
              builder.playOn(toastView);
            }
          }

          @Override
          public void onAnimationCancel(Animator animation) {
          }
        });
        builder.playOn(toastView);
      }
    } catch (Exception e) {
    }
  }

  private boolean isPathWritable(String path) {
    String test = ".check";
    String extension = ".txt";

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      if (path.contains("content://")) {

        try {
          // Any exception from resolving the tree, creating the probe or deleting it counts as not
          // writable.
          DocumentFile root = DocumentTreeHelper.getInstance(this).documentFromUri(path);
          DocumentFile file =
              DocumentTreeHelper.getInstance(this).createFile(root, test, "text/plain");
          file.delete();
          return true;
        } catch (Exception e) {

          DebugLog.log("SAFileWriter e: " + e.getLocalizedMessage());
          return false;
        }
      } else {

        try {
          File sd_card = new File(path);
          File sd_card_file = new File(sd_card, test + extension);
          // Saving creates a missing folder, so the probe does too.
          sd_card.mkdirs();
          // Opening and closing the stream creates an empty .check.txt. Missing permission or a
          // read-only volume makes this throw.
          new FileOutputStream(sd_card_file).close();
          sd_card_file.delete();
          return true;
        } catch (Exception e) {

          DebugLog.log("robin path exception : " + e.toString());
        }
      }
    } else if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {

      // On older releases the probe file is named .check with no extension, and the stream is
      // closed in finally after the delete call.
      File file = null;
      OutputStream output = null;
      try {
        file = new File(path, test);
        output = new FileOutputStream(file);
        file.delete();
      } catch (Exception ignored) {
        return false;
      } finally {
        try {
          if (output != null) {
            output.close();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Reads each key in its own try block, so one missing or malformed value does not stop the rest;
   * failures fall back to -1 or false. The update prompt is decided from promoteUpdateVersion. All
   * other values are then written to preferences in one synchronous commit before
   * onRemoteConfigReady runs.
   */
  private void applyRemoteConfig(final FirebaseRemoteConfig remoteConfig) {
    int picQuality;
    try {
      // On failure, AppState.cameraId keeps its previous value, and that value is still saved
      // below.
      picQuality = (int) remoteConfig.getLong("picQuality");
      AppState.cameraId = picQuality;
    } catch (Exception e) {
    }

    try {
      // On failure, promoteUpdateVersion keeps its earlier value, which is -1 at first.
      promoteUpdateVersion = (int) remoteConfig.getLong("promoteUpdateVer");
    } catch (Exception e) {
      e.printStackTrace();
    }

    int forceUpdateVer;
    try {
      forceUpdateVer = (int) remoteConfig.getLong("forceUpdateVer");
    } catch (Exception e) {
      forceUpdateVer = -1;
      e.printStackTrace();
    }

    PackageInfo pInfo;
    try {
      pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      int appVersion = pInfo.versionCode;
      // With app version 40 and promoted 41, the dialog shows if the user never opted out, or
      // opted out while the promoted version was below 41. Debuggable builds never prompt.
      if (appVersion < promoteUpdateVersion) {
        if (!AppFlags.debuggable && preferences != null) {
          boolean defaultValue = preferences.getBoolean("isShowRecommandUpdate", true);
          int lastMigrateVer = preferences.getInt("isLastMinimumVersion", 0);
          if (defaultValue || lastMigrateVer < promoteUpdateVersion) {
            defaultValue = true;
          }

          if (defaultValue) {
            showUpdateDialog();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    int seriesVersion;
    try {
      seriesVersion = (int) remoteConfig.getLong("seriesVersion");
    } catch (Exception e) {
      seriesVersion = -1;
      e.printStackTrace();
    }

    int valueSquareVignette;
    try {
      valueSquareVignette = (int) remoteConfig.getLong("squareVignette");
    } catch (Exception e) {
      valueSquareVignette = -1;
      e.printStackTrace();
    }

    int valueNormalVignette;
    try {
      valueNormalVignette = (int) remoteConfig.getLong("normalVignette");
    } catch (Exception e) {
      valueNormalVignette = -1;
      e.printStackTrace();
    }

    int valueSquareLight;
    try {
      valueSquareLight = (int) remoteConfig.getLong("squareLight");
    } catch (Exception e) {
      valueSquareLight = -1;
      e.printStackTrace();
    }

    int valueNormalLight;
    try {
      valueNormalLight = (int) remoteConfig.getLong("normalLight");
    } catch (Exception e) {
      valueNormalLight = -1;
      e.printStackTrace();
    }

    boolean isInterstitialAd;
    try {
      isInterstitialAd = remoteConfig.getBoolean("isInterstitialAd");
    } catch (Exception e) {
      isInterstitialAd = false;
      e.printStackTrace();
    }

    boolean isInterstitialAdKr;
    try {
      isInterstitialAdKr = remoteConfig.getBoolean("isInterstitialAdKr");
    } catch (Exception e) {
      isInterstitialAdKr = false;
      e.printStackTrace();
    }

    // forceUpdateVer is only stored here; nothing in this class acts on it.
    if (preferencesEditor != null) {
      preferencesEditor.putInt("forceUpdateVer", forceUpdateVer);
      preferencesEditor.putInt("isPicQualityFromFirebase", AppState.cameraId);
      preferencesEditor.putInt("seriesVersion", seriesVersion);
      preferencesEditor.putInt("squareVignette", valueSquareVignette);
      preferencesEditor.putInt("normalVignette", valueNormalVignette);
      preferencesEditor.putInt("squareLight", valueSquareLight);
      preferencesEditor.putInt("normalLight", valueNormalLight);
      preferencesEditor.putBoolean("isInterstitialAd", isInterstitialAd);
      preferencesEditor.putBoolean("isInterstitialAdKr", isInterstitialAdKr);
      preferencesEditor.commit();
    }
    DebugLog.log("serverdata end ");

    onRemoteConfigReady();
  }

  /**
   * Empty ripple-click handler that subclasses may override.
   */
  public void onRippleClick() {
  }
}
