/*
 * Builds an InfoDialog and reads back each row as title=value. For a photo, the input is a real
 * JPEG written with javax.imageio and tagged through ExifInterface. For a video, it is an empty
 * file whose metadata comes from the Robolectric retriever shadow. The row loop starts at child 1,
 * skipping the child that holds the title. The tests fix which rows appear, and in what order, for
 * a photo and for a video.
 */
package com.cysavan.android.gpulumera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.android.pictail.sub1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class InfoDialogTest {

    @Test
    public void photoInfoListsTheExifRowsInOrderWithThePathLast() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = new File(activity.getCacheDir(), "beach.jpg");
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // Seed 1 makes the noise, and so the encoded file, the same on every run.
        Random noise = new Random(1);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, noise.nextInt());
            }
        }
        ImageIO.write(image, "jpg", photo);
        // The tags are saved into the file itself, so the dialog has to read them back from disk.
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2020:01:02 03:04:05");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Model X");
        exif.saveAttributes();

        InfoDialog dialog = new InfoDialog(activity, photo.getPath(), false);
        dialog.show();

        LinearLayout rows = dialog.findViewById(R.id.ly_dialog_content_wrapper);
        assertEquals("Photo Info", ((TextView) rows.findViewById(R.id.tv_title)).getText().toString());
        List<String> shown = new ArrayList<>();
        for (int i = 1; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_info_title)).getText() + "="
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.tv_info)).getText());
        }
        // The size depends on the JPEG encoder, so only its form is checked: digits with at most
        // two decimals and a kB unit.
        String size = shown.get(2);
        assertTrue(size, size.matches("Size=\\d+(\\.\\d{1,2})? kB"));
        // Name drops the extension, Type reads jpeg, and Resolution is width X height, 40X30; rows
        // with no value, such as white balance, are absent, so the list must match exactly.
        assertEquals(List.of("Name=beach", "Type=jpeg", size, "Date=2020:01:02 03:04:05",
                "Resolution=40X30", "Rotation=0", "Maker=Maker", "Model=Model X",
                "Path=" + photo.getPath()), shown);
    }

    @Test
    public void videoInfoTakesSizeAndRotationFromTheVideoWithoutAnEmptyRow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        clip.createNewFile();
        DataSource source = DataSource.toDataSource(clip.getPath());
        // Metadata is registered under the DataSource for the file's path.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");

        InfoDialog dialog = new InfoDialog(activity, clip.getPath(), true);
        dialog.show();

        LinearLayout rows = dialog.findViewById(R.id.ly_dialog_content_wrapper);
        assertEquals("Video Info", ((TextView) rows.findViewById(R.id.tv_title)).getText().toString());
        List<String> shown = new ArrayList<>();
        for (int i = 1; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_info_title)).getText() + "="
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.tv_info)).getText());
        }
        // The empty file gives Size=0 with no unit, size and rotation come from the retriever, and
        // no Date, Maker or Model rows may appear.
        assertEquals(List.of("Name=clip", "Type=mp4", "Size=0", "Resolution=1920X1080", "Rotation=90",
                "Path=" + clip.getPath()), shown);
    }

    @Test
    public void aPhotoTakenWithAutoWhiteBalanceShowsAuto() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = new File(activity.getCacheDir(), "auto.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // In the EXIF standard, white balance value 0 means automatic, and the dialog must show it
        // as Auto.
        exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "0");
        exif.saveAttributes();

        InfoDialog dialog = new InfoDialog(activity, photo.getPath(), false);
        dialog.show();

        LinearLayout rows = dialog.findViewById(R.id.ly_dialog_content_wrapper);
        List<String> shown = new ArrayList<>();
        for (int i = 1; i < rows.getChildCount(); i++) {
            shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_info_title)).getText() + "="
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.tv_info)).getText());
        }
        assertTrue(shown.toString(), shown.contains("White balance=Auto"));
    }
}
