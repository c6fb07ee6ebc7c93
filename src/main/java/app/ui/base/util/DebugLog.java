/*
 * Every method funnels into write(), which drops the message while enabled is false. Otherwise it
 * hands the priority, tag and text to Log.println, with a null tag replaced by "Pictail" and a
 * null message written as "null". enabled is volatile, so a switch made on one thread is seen by
 * logging on the others. Logger inherits all of these and adds formatted, trace, throwable and
 * array variants.
 */
package app.ui.base.util;

import android.util.Log;

/**
 * The app's debug log: writes to android.util.Log while enabled (PictailBaseActivity switches it).
 * Logger is the same log, for the callers that name it.
 */
public class DebugLog {

	private static final String TAG = "Pictail";

	private static volatile boolean enabled = true;

	public static void setEnabled(boolean enable) {
		enabled = enable;
	}

	public static void log(String msg) {
		write(Log.DEBUG, TAG, msg);
	}

	public static void log(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void debug(String msg) {
		write(Log.DEBUG, TAG, msg);
	}

	public static void debug(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void d(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void v(String msg) {
		write(Log.VERBOSE, TAG, msg);
	}

	public static void verbose(String msg) {
		write(Log.VERBOSE, TAG, msg);
	}

	public static void print(String msg) {
		write(Log.DEBUG, TAG, msg);
	}

	public static void info(String msg) {
		write(Log.INFO, TAG, msg);
	}

	public static void warn(String msg) {
		write(Log.WARN, TAG, msg);
	}

	public static void warn(String tag, String msg) {
		write(Log.WARN, tag, msg);
	}

	public static void error(String tag, String msg) {
		write(Log.ERROR, tag, msg);
	}

	public static void logEvent(String tag, String msg) {
		write(Log.INFO, tag, msg);
	}

	public static void logTagged(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void logWithTag(String tag, String msg) {
		write(Log.DEBUG, tag, msg);
	}

	public static void logSelection() {
		write(Log.DEBUG, TAG, "selection");
	}

	/** Log writes at once; nothing is buffered. */
	public static void flush() {
	}

	private static void write(int priority, String tag, String msg) {
		if (enabled) {
			Log.println(priority, tag == null ? TAG : tag, String.valueOf(msg));
		}
	}

	/** The same log under the name most callers use; adds the members only it is called with. */
	public static final class Logger extends DebugLog {

		public static void info(String format, Object... args) {
			// String.format runs before the enabled check, so the formatting cost is paid even
			// with logging off, and a format that does not match its arguments throws.
			write(Log.INFO, TAG, String.format(format, args));
		}

		public static void trace() {
			write(Log.VERBOSE, TAG, Thread.currentThread().getStackTrace()[3].toString());
		}

		public static void trace(String msg) {
			write(Log.VERBOSE, TAG, msg);
		}

		public static void lifecycle(String msg) {
			write(Log.VERBOSE, "Lifecycle", msg);
		}

		/**
		 * Unlike the base error(tag, msg), this one always uses the default tag.
		 */
		public static void error(String msg) {
			write(Log.ERROR, TAG, msg);
		}

		public static void error(String msg, Throwable t) {
			// The stack text follows the message on a new line. Log.getStackTraceString gives an
			// empty string for a null throwable.
			write(Log.ERROR, TAG, msg + '\n' + Log.getStackTraceString(t));
		}

		public static void warning(String msg) {
			write(Log.WARN, TAG, msg);
		}

		public static void logValues(String tag, Object[] values) {
			// Arrays.toString writes a null array as "null" and shows each element through its own
			// toString.
			write(Log.DEBUG, tag, java.util.Arrays.toString(values));
		}
	}
}
