/*
 * Checks the manifest routing and the result relay of the extern activities. Each test builds an
 * intent as another app would, and send() asserts that the package manager resolves it to the
 * expected activity, starts that activity and lets one frame pass. The test then takes the
 * activity the extern one started for result with startedForResult, feeds a result back through
 * the shadow, and checks the result the extern activity finishes with. setUp installs a fake media
 * store and clears the AppState capture and image fields, which the extern activities set and
 * which would otherwise carry over between tests.
 */
package com.cysavan.android.gpulumera.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cysavan.android.gpulumera.camera.ActivityCameraInternal;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.elvaren.android.pictail.sub1.R;

import app.config.FakeMediaStore;
import app.filter.ui.AppState;
import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Each intent another app sends: the manifest routes it to the extern activity, which starts its
 * screen; the screen's answer comes back to the caller as the result.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternIntentsTest {

    private Application app;
    /**
     * Returned by Host.install. The album-copy test adds an image row to it.
     */
    private FakeMediaStore store;

    @Before
    public void setUp() throws Exception {
        store = Host.install();
        app = RuntimeEnvironment.getApplication();
        AppState.lastCaptureUri = null;
        AppState.imageUri = null;
        AppState.imagePath = null;
    }

    /** Resolves the intent the way the system does for another app, then starts what it names. */
    private <T extends Activity> ActivityController<T> send(Intent intent, Class<T> expected) {
        // MATCH_DEFAULT_ONLY keeps only activities declaring the DEFAULT category, as the system
        // requires for implicit starts.
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean found = false;
        for (ResolveInfo info : targets) {
            // The |= keeps found true once any target matches, whatever order the resolver returns
            // them in.
            found |= expected.getName().equals(info.activityInfo.name);
        }
        assertTrue("the manifest routes " + intent + " to " + expected.getSimpleName(), found);
        // The intent is made explicit only after the check, so Robolectric starts exactly this
        // class while the check has already shown that the implicit form reaches it.
        intent.setComponent(new ComponentName(app, expected));
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        // the first draw pass (the next frame) starts the target
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return controller;
    }

    private static ShadowActivity.IntentForResult startedForResult(Activity activity, Class<?> target, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        // Compared by class name, because the extern activity sets the component itself.
        assertEquals(target.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private File imageFile(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // A 4x4 ARGB bitmap written as a PNG gives a file that decodes as a real image.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Depth-first search that returns the first EditText found. It locates the name field inside
     * the filter-test dialog.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void getContentPicksFromTheAlbumAndReturnsTheItemsUri() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        ActivityExternAlbum activity = send(pick, ActivityExternAlbum.class).get();

        ShadowActivity.IntentForResult album = startedForResult(activity, ActivityAlbum.class, 1000);
        // The album is started with request code 1000 and flagged as an image get request.
        assertTrue(album.intent.getBooleanExtra("isImageGetIntent", false));

        Uri picked = Uri.parse("content://media/external/file/42");
        // receiveResult calls onActivityResult on the extern activity, which must pass the picked
        // URI on as its own result and finish.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(picked, shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void albumPickEndsOnlyWithAnItemOrACancel() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/jpeg");
        ActivityExternAlbum activity = send(pick, ActivityExternAlbum.class).get();
        ShadowActivity.IntentForResult album = startedForResult(activity, ActivityAlbum.class, 1000);

        // RESULT_OK with no data is not treated as an answer, so the activity stays open. Only the
        // cancel that follows finishes it.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());

        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void imageCaptureWritesToTheCallersUriAndReturnsIt() {
        Uri output = Uri.parse("content://com.example.caller.provider/photos/shot.jpg");
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
        ActivityController<ActivityExternCamera> controller = send(capture, ActivityExternCamera.class);
        ActivityExternCamera activity = controller.get();

        // The caller's EXTRA_OUTPUT is kept in AppState.lastCaptureUri before the camera starts.
        assertEquals(output, AppState.lastCaptureUri);
        ShadowActivity.IntentForResult camera = startedForResult(activity, ActivityCameraInternal.class, 1);
        assertTrue(camera.intent.getBooleanExtra("isImageCaptureIntent", false));

        // The camera's result carries the output URI in EXTRA_OUTPUT, and the extern activity
        // returns that extra unchanged.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(output, shadowOf(activity).getResultIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // closing ends the app's process (a recorded kill here), not the JVM
        controller.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void imageCaptureWithoutAnOutputPassesACancelOn() {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra("android.intent.extras.CAMERA_FACING", 1);
        ActivityExternCamera activity = send(capture, ActivityExternCamera.class).get();

        // other extras but no EXTRA_OUTPUT: no output, as with no extras at all
        assertNull(AppState.lastCaptureUri);
        ShadowActivity.IntentForResult camera = startedForResult(activity, ActivityCameraInternal.class, 1);

        // A cancel from the camera becomes the caller's cancel.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void stillImageCameraOpensTheCameraWithoutAResult() {
        ActivityExternCamera activity = send(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), ActivityExternCamera.class).get();

        // started without a request code (-1): no result goes back
        ShadowActivity.IntentForResult camera = startedForResult(activity, ActivityCameraInternal.class, -1);
        // The default of true makes this fail when the flag is absent, so the flag must be present
        // and false.
        assertFalse(camera.intent.getBooleanExtra("isImageCaptureIntent", true));
        // With no result to wait for, the extern activity stays open after starting the camera.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cameraWaitsForItsPermissionAndLeavesWhenItIsRefused() {
        // CAMERA is denied before send, so the extern camera requests the permission with code 13
        // instead of starting the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityExternCamera activity = send(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ActivityExternCamera.class).get();
        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Clears what was started so far, so startedForResult below only sees what the grant
        // starts.
        shadowOf(activity).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is made in the shadow app first and then reported through
        // onRequestPermissionsResult, as the system would report it.
        activity.onRequestPermissionsResult(13, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        startedForResult(activity, ActivityCameraInternal.class, 1);

        // refused: the permission dialog comes up, and backing out of it closes the request
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityExternVideo refused = send(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), ActivityExternVideo.class).get();
        shadowOf(refused).clearNextStartedActivities();
        refused.onRequestPermissionsResult(13, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowDialog.getLatestDialog().onBackPressed();
        // Backing out of the dialog starts nothing and finishes the activity.
        assertNull(shadowOf(refused).getNextStartedActivity());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void videoCaptureRecordsInTheCameraAndReturnsTheVideosUri() {
        ActivityExternVideo activity = send(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), ActivityExternVideo.class).get();

        ShadowActivity.IntentForResult camera = startedForResult(activity, ActivityCameraInternal.class, 1);
        // Video capture starts the same camera activity with request code 1, marked by
        // isVideoCaptureIntent.
        assertTrue(camera.intent.getBooleanExtra("isVideoCaptureIntent", false));

        Uri video = Uri.parse("content://media/external/video/media/7");
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(video));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(video, shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void sharedImageOpensInTheEditor() throws Exception {
        Uri image = Uri.fromFile(imageFile("beach.png"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
        ExternalImageEditActivity activity = send(share, ExternalImageEditActivity.class).get();

        // The shared EXTRA_STREAM is kept as AppState.imageUri, and the editor fragment is added
        // under the tag frag_edit.
        assertEquals(image, AppState.imageUri);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("frag_edit"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theEditorShowsItsMessageForAnImageItCannotRead() throws Exception {
        // The file is never written, so loading the image from this URI fails.
        Uri missing = Uri.fromFile(new File(app.getFilesDir(), "gone.jpg"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, missing);
        ExternalImageEditActivity activity = send(share, ExternalImageEditActivity.class).get();

        TextView message = activity.findViewById(R.id.tv_edit_toast);
        // the image loads off the main thread; the message shows for a moment, then fades
        for (int i = 0; i < 100 && message.getVisibility() != View.VISIBLE; i++) {
            // Real sleeps give the background load time to finish, while idleFor runs what it
            // posts. After at most 100 rounds of 10 ms, about one second, the assertion decides.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // isShown also requires every parent to be visible, not only the message view.
        assertTrue(message.isShown());
        assertEquals(activity.getString(R.string.fail_load_external_picture), message.getText().toString());
    }

    @Test
    public void editOfAnUnsupportedTypeIsRefusedWithAToast() {
        Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.parse("file:///sdcard/DCIM/anim.gif"), "image/gif");
        ExternalImageEditActivity activity = send(edit, ExternalImageEditActivity.class).get();

        // The toast text is gif, a space, then the not-supported string. The editor fragment is
        // never added.
        assertEquals("gif " + activity.getString(com.elvaren.android.pictail.sub1.R.string.image_not_supported),
                ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("frag_edit"));
        // The activity finishes only after a delay, so two seconds of looper time pass before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filterTestStoresTheSharedImageUnderItsNameAndOpensTheCamera() throws Exception {
        Uri image = Uri.fromFile(imageFile("sample.png"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
        ActivtyExternFilterTest activity = send(share, ActivtyExternFilterTest.class).get();

        // The filter test asks for a name in a dialog before it stores anything.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        findEditText(prompt.getWindow().getDecorView()).setText("warm");
        // Confirming with the name warm stores the image as filterTest/warm.png in the cache
        // directory and then starts the camera.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        assertTrue(new File(app.getCacheDir(), "filterTest/warm.png").exists());
        assertEquals(ActivityCameraInternal.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filterTestCopiesAnAlbumImageWhenTheSharedStorageIsNotWritable() throws Exception {
        // a storage root that cannot be made, as a card that is not mounted
        File notADirectory = new File(app.getFilesDir(), "card");
        notADirectory.createNewFile();
        ShadowEnvironment.setExternalStorageDirectory(new File(notADirectory, "0").toPath());
        File source = imageFile("album.png");
        // The image row points at the PNG in the files directory, and its id builds the content
        // URI the share carries.
        long id = store.add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, source.getPath(), "Camera", 1, source.length());
        Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
        send(share, ActivtyExternFilterTest.class);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(prompt.getWindow().getDecorView()).setText("cool");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        // In this case the copy is stored as filterTest/cool, without the .png extension the
        // writable case gets.
        assertTrue(new File(app.getCacheDir(), "filterTest/cool").exists());
    }
}
