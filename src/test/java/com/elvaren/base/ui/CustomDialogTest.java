/*
 * Tests CustomDialog and its AppDialog subclass in a plain activity. Recorder logs which button
 * was clicked and dismisses the dialog itself. showAndSlideIn shows a dialog, reports window focus
 * by hand and lets a second of main-looper time pass before any view is read. Tests check the
 * title or message text, the default button labels, that a click reaches the listener and then
 * closes the dialog, and that a CUSTOM dialog with no layout closes itself on show.
 */
package com.elvaren.base.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.cysavan.android.gpulumera.ui.AppDialog;
import com.elvaren.android.pictail.sub1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

    /**
     * Each click is logged and then dismissed from here, so the dialog closing in each test is
     * driven by this listener.
     */
    static class Recorder implements CustomDialog.DialogButtonListener {
        final List<String> clicks = new ArrayList<>();

        @Override
        public void onNegativeClick(CustomDialog dialog) {
            clicks.add("negative");
            dialog.dismiss();
        }

        @Override
        public void onPositiveClick(CustomDialog dialog) {
            clicks.add("positive");
            dialog.dismiss();
        }
    }

    private static void showAndSlideIn(CustomDialog dialog) {
        dialog.show();
        // Focus is reported by hand because nothing in the test gives the window focus.
        dialog.onWindowFocusChanged(true);
        // A second of simulated main-looper time runs any posted or delayed steps before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void anAppDialogsButtonReachesTheListenerAndTheDialogSlidesAway() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder listener = new Recorder();
        AppDialog dialog = new AppDialog(activity, "Update now?", listener);
        dialog.setType(CustomDialog.DialogType.CUSTOM);
        // The style name goes in as the title, yet the title view is expected to show the text
        // given to the constructor.
        dialog.setTitle(AppDialog.DialogStyle.CUSTOM.toString());
        dialog.setLayoutResource(R.layout.custom_dialog_normal);
        showAndSlideIn(dialog);
        assertEquals("Update now?", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());

        dialog.findViewById(R.id.btn_posi).performClick();
        // Another second lets the dismissal from the listener finish before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, listener.clicks.size());
        assertEquals("positive", listener.clicks.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aUserInputDialogShowsItsMessageAndTheDefaultButtonTexts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Recorder listener = new Recorder();
        CustomDialog dialog = new CustomDialog(activity, "Storage", "Space is running out.", listener);
        showAndSlideIn(dialog);

        assertEquals("Space is running out.", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        // No button texts were passed to the constructor, so "OK" and "Cancel" are the dialog's
        // defaults.
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.btn_posi)).getText().toString());
        assertEquals("Cancel", ((TextView) dialog.findViewById(R.id.btn_nega)).getText().toString());

        dialog.findViewById(R.id.btn_nega).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("negative", listener.clicks.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aCustomDialogWithoutALayoutClosesItself() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomDialog dialog = new CustomDialog(activity).setType(CustomDialog.DialogType.CUSTOM);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        // With no layout resource set, the dialog is expected to have closed once the looper runs
        // the work posted by show.
        assertFalse(dialog.isShowing());
    }
}
