/*
 * Shows the directory chooser dialog from a FragmentActivity that implements its listener, over a
 * Pictures folder in the app's files dir. The tests drive its list and buttons to browse, create a
 * folder, go up and confirm, and check that it survives recreation. rows reads the adapter's
 * String items, and open clicks an entry by name. Each assertion on rows is therefore on the
 * subfolders of the folder currently open.
 */
package com.cysavan.android.gpulumera.ui.directory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.cysavan.android.gpulumera.camera.settings.FolderNameDialog;
import com.elvaren.android.pictail.sub1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirectoryChooserFragmentTest {

    /**
     * Public and static so Robolectric can build and recreate it; it passes itself to newInstance
     * as the listener and keeps only the selected path.
     */
    public static class Host extends FragmentActivity implements DirectoryChooserFragment.DirectoryChooserListener {
        String selection;

        @Override
        public void onCancelled() {
        }

        @Override
        public void onSelection(@NonNull String selectedDirectory) {
            selection = selectedDirectory;
        }

        @Override
        public void onNoSelection() {
        }
    }

    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    private static void open(ListView list, String name) {
        // Clicks by position with a null view, so the chooser's item handling must work from the
        // position alone.
        list.performItemClick(null, rows(list).indexOf(name), 0);
    }

    @Test
    public void browsesCreatesAFolderAndReportsTheChosenOne() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        File pictures = new File(host.getFilesDir(), "Pictures");
        // The folders are created b first, and the list must still read a, b.
        new File(pictures, "b").mkdirs();
        new File(pictures, "a").mkdirs();
        DirectoryChooserConfig config = DirectoryChooserConfig.defaultBuilder()
                .setInitialDirectory(pictures.getPath()).setAllowNewDirectory(true).build();
        DirectoryChooserFragment chooser = DirectoryChooserFragment.newInstance(config, host);
        chooser.show(host.getSupportFragmentManager(), null);
        // Idling the main looper lets the dialog transaction commit and the fragment build its
        // view.
        shadowOf(Looper.getMainLooper()).idle();

        View root = chooser.getView();
        ListView list = root.findViewById(R.id.directoryList);
        assertEquals(List.of("a", "b"), rows(list));

        open(list, "b");
        // b has no subfolders yet, so opening it empties the list.
        assertEquals(List.of(), rows(list));
        root.findViewById(R.id.btnCreateFolder).performClick();
        // The create button must open a FolderNameDialog; confirming it makes the folder inside
        // the one now open, b.
        FolderNameDialog nameDialog = (FolderNameDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.et_mkdir_name)).setText("trip");
        nameDialog.findViewById(R.id.ly_mkdir_confirm).performClick();
        assertTrue(new File(pictures, "b/trip").isDirectory());

        root.findViewById(R.id.btnNavUp).performClick();
        // Up from b returns to Pictures and its two folders.
        assertEquals(List.of("a", "b"), rows(list));
        open(list, "b");
        open(list, "trip");
        root.findViewById(R.id.btnConfirm).performClick();
        // The host receives the absolute path of the folder that is open when confirm is pressed.
        assertEquals(new File(pictures, "b/trip").getAbsolutePath(), host.selection);
    }

    @Test
    public void theChooserComesBackWithItsFolderWhenTheScreenIsRecreated() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        File pictures = new File(controller.get().getFilesDir(), "Pictures");
        new File(pictures, "a").mkdirs();
        DirectoryChooserConfig config = DirectoryChooserConfig.defaultBuilder()
                .setInitialDirectory(pictures.getPath()).setAllowNewDirectory(true).build();
        // Shown under the tag chooser, so the recreated instance can be found by that tag.
        DirectoryChooserFragment.newInstance(config, controller.get()).show(controller.get().getSupportFragmentManager(), "chooser");
        shadowOf(Looper.getMainLooper()).idle();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        DirectoryChooserFragment chooser = (DirectoryChooserFragment) controller.get().getSupportFragmentManager().findFragmentByTag("chooser");
        // The restored chooser must list the contents of its configured Pictures folder again.
        assertEquals(List.of("a"), rows(chooser.getView().findViewById(R.id.directoryList)));
    }
}
