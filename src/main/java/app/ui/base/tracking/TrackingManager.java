package app.ui.base.tracking;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's event tracking. No analytics service is part of this build, so events go to the log
 * under the tag "Tracking". Tracking starts with init(), which the app calls only while the user
 * has not withdrawn consent; until then events wait, and flush() writes what waits.
 */
public class TrackingManager {

	private static final String TAG = "Tracking";

	private static TrackingManager instance;

	private boolean started;
	private final List<String> pending = new ArrayList<>();

	public static synchronized TrackingManager getInstance(Context context) {
		if (instance == null) {
			instance = new TrackingManager();
		}
		return instance;
	}

	public static TrackingManager with(Context context) {
		return getInstance(context);
	}

	public static TrackingManager from(Context context) {
		return getInstance(context);
	}

	public synchronized void init() {
		started = true;
		flush();
	}

	public synchronized void flush() {
		for (String event : pending) {
			Log.i(TAG, event);
		}
		pending.clear();
	}

	public void logEvent(String category, String action, String label, String value) {
		sendEvent(category, action, label, value);
	}

	/** keyValues: a value, or name/value pairs after it. */
	public synchronized void sendEvent(String category, String action, String label, String... keyValues) {
		String event = category + "/" + action + "/" + label + " " + Arrays.toString(keyValues);
		if (started) {
			Log.i(TAG, event);
		} else {
			pending.add(event);
		}
	}
}
