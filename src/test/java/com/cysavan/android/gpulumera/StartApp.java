package com.cysavan.android.gpulumera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import host.Host;

/**
 * Starts the app as a user does: the launcher activity of the manifest, on a host that has a back
 * and a front camera, grants the permissions the app asks for and runs the main looper. Each
 * screen that opens is printed (its visible views and texts) and saved as a PNG under
 * target/start (or -Dstart.out=DIR). On the first start the launcher shows the filter
 * experience; "back" there goes on to the camera, as it does for a user.
 *
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();

        // the device (host.Host): a back and a front camera, every permission the manifest asks
        // for granted, the media provider, free space, encoders; frames come with the clock
        Host.install();

        // the launcher activity, as the home screen finds it
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(app, launchers.get(0).activityInfo.name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        for (int screen = 1; intent != null && screen <= 3; screen++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            System.out.println("== screen " + screen + ": " + cls.getSimpleName());
            // the window manager gives the new window focus
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            activity.onWindowFocusChanged(true);
            settle();
            show(activity, new File(out, "screen-" + screen + ".png"));

            intent = shadowOf(app).getNextStartedActivity();
            for (int press = 0; screen == 1 && press < 3 && intent == null && !activity.isFinishing(); press++) {
                // the first-run filter experience: the user leaves it with "back" (the first
                // press may close its guide)
                System.out.println("-- back");
                activity.onBackPressed();
                settle();
                intent = shadowOf(app).getNextStartedActivity();
            }
            if (intent != null && intent.getComponent() == null) {
                System.out.println("-- opens " + intent);
                intent = null;
            }
        }
    }

    /** Runs the main looper for a while, giving the app's background threads time to post. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(50);
        }
    }

    private static void show(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        print(decor, "");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + png.getPath() + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    /** Prints the visible views that have an id or a text. */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() != View.NO_ID && view.getResources() != null ? name(view) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (id != null || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text.isEmpty() ? "" : " \"" + text.replace('\n', ' ') + "\"")
                    + " " + view.getWidth() + "x" + view.getHeight());
            indent = indent + "  ";
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
