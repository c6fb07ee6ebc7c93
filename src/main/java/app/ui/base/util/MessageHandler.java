package app.ui.base.util;

import android.os.Handler;
import android.os.Looper;

/**
 * The app's Handler. Without a Looper it runs on the main thread, so renderer and worker threads
 * can hand UI work to it.
 */
public class MessageHandler extends Handler {

	public MessageHandler() {
		super(Looper.getMainLooper());
	}

	public MessageHandler(Looper looper) {
		super(looper);
	}
}
