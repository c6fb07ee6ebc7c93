/*
 * Takes an image handed in by another app, asks the user for a name, saves the image under that
 * name in the app cache's filterTest folder, and then opens ActivityCameraInternal. onCreate and
 * onNewIntent show the name dialog. Its confirm button runs saveFilterTestImage and then
 * checkStoragePath, and its cancel button finishes. saveFilterTestImage takes the Uri from the
 * intent data or EXTRA_STREAM and either decodes it to a PNG through saveBitmap or copies the
 * underlying file byte for byte through copyFile.
 */
package com.cysavan.android.gpulumera.extern;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.util.Util;
import com.elvaren.android.pictail.sub1.R;

import app.ui.base.util.DebugLog;
import app.ui.base.tracking.TrackingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class ActivtyExternFilterTest extends BaseExternActivity {

    private void saveFilterTestImage(String name) {
        DebugLog.debug("marlo filter name : " + name + " / " + (getIntent() == null));
        if (getIntent() == null) {
            return;
        }

        final Bundle i = getIntent().getExtras();
        if (i != null || getIntent().getData() != null) {
            // The data Uri wins over EXTRA_STREAM. The extras branch is reached only when data is
            // null, and the check above then guarantees that extras exist.
            Uri uri = getIntent().getData() != null ? getIntent().getData() : (Uri) i.getParcelable(Intent.EXTRA_STREAM);
            if (uri != null) {
                // file Uris are decoded through the content resolver and written as PNG; every
                // other scheme first tries a direct file copy.
                if (uri.toString().contains("file://") || uri.toString().contains("file:///")) {
                    DebugLog.debug("marlo uri : " + uri.toString());
                    try {
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        // For example, the name "warm" is saved as <cache>/filterTest/warm.png.
                        File dir = new File(getCacheDir(), "filterTest/");
                        if (!dir.exists()) { // check the folder already exist
                            dir.mkdirs();
                        } else { // a writable file is in the way: replace it with the directory
                            if (!dir.isDirectory() && dir.canWrite()) {
                                dir.delete();
                                dir.mkdirs();
                            }
                        }

                        // An IOException from decoding is only printed, so a failed save still
                        // lets the dialog go on to the camera.
                        saveBitmap(bitmap, dir.getPath() + "/" + name +".png");
                        DebugLog.debug("marlo path : " + dir.getPath() + "/" + name + ".png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Copying needs a real file path. For example, "/storage/pics/a.jpg" with
                        // the name "warm" is copied to <cache>/filterTest/warm, with no extension
                        // added, unlike the PNG path.
                        String filePath = Util.getRealPathFromURI(ActivtyExternFilterTest.this, uri);

                        // An empty path skips the save silently; the bitmap fallback below runs
                        // only when an exception is thrown.
                        if (!filePath.isEmpty()) {
                            File dir = new File(getCacheDir(), "filterTest/");
                            if (!dir.exists()) { // check the folder already exist
                                dir.mkdirs();
                            } else { // a writable file is in the way: replace it with the directory
                                if (!dir.isDirectory() && dir.canWrite()) {
                                    dir.delete();
                                    dir.mkdirs();
                                }
                            }

                            copyFile(name, filePath, dir.getPath());
                        }
                    } catch (Exception e) {
                        try {
                            // Fallback: any exception from the path lookup or the copy switches to
                            // decoding the Uri and saving it as PNG, the same as for file Uris.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                            File dir = new File(getCacheDir(), "filterTest/");
                            if (!dir.exists()) { // check the folder already exist
                                dir.mkdirs();
                            } else { // a writable file is in the way: replace it with the directory
                                if (!dir.isDirectory() && dir.canWrite()) {
                                    dir.delete();
                                    dir.mkdirs();
                                }
                            }

                            saveBitmap(bitmap, dir.getPath() + "/" + name +".png");
                            DebugLog.debug("marlo path : " + dir.getPath() + "/" + name + ".png");
                        } catch (IOException err) {
                            err.printStackTrace();
                        }

                        // Logged after the fallback, so the message appears whether or not the
                        // fallback succeeded.
                        DebugLog.debug("marlo exception : " + e.toString());
                    }
                }
            }
        }
    }

    private void checkStoragePath() {
        // Started without a result, so this activity stays beneath the camera screen.
        Intent m = new Intent(this, ActivityCameraInternal.class);
        DebugLog.debug("marlo 00");
        this.startActivity(m);
    }

    private void checkMediaAndStorage() {
        DebugLog.debug("marlo show dialog");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("필터이름");
        alertDialog.setMessage("필터이름을 입력해주세요");
        final EditText editText = new EditText(this);
        alertDialog.setView(editText);
        alertDialog.setPositiveButton("완료",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivtyExternFilterTest.this.getIntent().getAction();
                        // Saving runs on the UI thread before the camera starts, and the camera
                        // opens even if nothing was saved.
                        saveFilterTestImage(editText.getText().toString());
                        checkStoragePath();
                    }
                });
        alertDialog.setNegativeButton("취소",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            // Cancel ends the activity; dismissing the dialog in any other way,
                            // such as with back, leaves the activity open with no dialog.
                            finish();
                    }
                });
        alertDialog.show();
    }

    @Override
    protected void onPermissionsGranted(int requestCode) {
        super.onPermissionsGranted(requestCode);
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
        // Request code 1 matches the camera code used by ActivityExternCamera. finish() below runs
        // for every returned result.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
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
                setResult(resultCode);
            }
        }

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
        // Shows the dialog again; setIntent first makes the next save read the new intent's Uri.
        this.checkMediaAndStorage();
    }

    @Override
    protected void showUpdateDialog() {
        super.showUpdateDialog();
    }

    @Override
    protected void onPermissionsResult(int requestCode, ArrayList<String> permissions, ArrayList<String> grantResults, boolean isProcessedPermissionAll) {
        super.onPermissionsResult(requestCode, permissions, grantResults, isProcessedPermissionAll);
        switch (requestCode) {
            // A result reported for request 13 ends the activity.
            case 13:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Returns false only when an exception is thrown. It returns true even when nothing was
     * copied, for example when the destination folder is not writable or the source does not
     * exist.
     */
    public static boolean copyFile(String name, String source, String dest) {
        try {
            File destDir = new File(dest);
            if (destDir.canWrite()) {
                // Splits at the last '/', so "/storage/pics/a.jpg" gives the parent
                // "/storage/pics" and the name "a.jpg". A path with no '/' makes substring(0, -1)
                // throw, which returns false.
                int len = source.toString().lastIndexOf("/");
                String parentPath = source.toString().substring(0, len);
                String fileName = source.toString().substring(len + 1, source.length());

                File sdCardPath = new File(parentPath, fileName);
                // The target is named by the user's input alone, so an existing file with that
                // name is overwritten.
                File exportDir = new File(dest, name);

                if (sdCardPath.exists()) {
                    FileInputStream inputStream = new FileInputStream(sdCardPath);
                    FileOutputStream outputStream = new FileOutputStream(exportDir);
                    FileChannel inChannel = inputStream.getChannel();
                    FileChannel outChannel = outputStream.getChannel();
                    // Copies the whole source in one call, starting at offset 0 of the
                    // destination.
                    outChannel.transferFrom(inChannel, 0, inChannel.size());
                    inChannel.close();
                    outChannel.close();
                    DebugLog.debug("marlo success");
                }
            }
        } catch (Exception e) {
            DebugLog.debug("marlo fail : " + e.toString());
            return false;
        }
        return true;
    }

    private void saveBitmap(Bitmap bitmap, String strFilePath) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(strFilePath);
            // PNG is lossless, so the quality argument does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); // saving the Bitmap to a file as a PNG at quality 100
            DebugLog.debug("marlo success");
        } catch(Exception e) {
            DebugLog.debug("marlo error : " + e.toString());
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    DebugLog.debug("marlo error : " + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
}
