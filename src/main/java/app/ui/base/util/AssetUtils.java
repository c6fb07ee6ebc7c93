package app.ui.base.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads bundled or cached text (JSON) and answers two device questions. The read methods give ""
 * when the text cannot be read, so callers parsing it get a JSONException.
 */
public class AssetUtils {

	public static String readAsset(Context context, String name) {
		try {
			return read(context.getAssets().open(name));
		} catch (IOException e) {
			DebugLog.Logger.error("asset " + name, e);
			return "";
		}
	}

	public static String readAssetFile(Context context, String name) {
		return readAsset(context, name);
	}

	public static String readFile(Context context, File file) {
		if (file == null) {
			return "";
		}
		try {
			return read(new FileInputStream(file));
		} catch (IOException e) {
			DebugLog.Logger.error("file " + file, e);
			return "";
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Degrees the display is turned from the device's natural orientation; the sensor angle is
	 * measured from the natural orientation, so this is added to it.
	 */
	public static int getOrientationOffset(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager == null) {
			return 0;
		}
		switch (windowManager.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			default:
				return 0;
		}
	}

	/** Below M the overlay permission is granted at install. */
	public static boolean canDrawOverlays(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.canDrawOverlays(context);
	}
}
