package app.ui.base.util;

/**
 * Memory hints for screens that drop large bitmaps: each call asks the VM to collect now.
 */
public class MemoryUtils {

	public static void clear() {
		collect();
	}

	public static void collect() {
		Runtime.getRuntime().gc();
	}

	/** The reference is the object just let go; callers pass null once they dropped it. */
	public static void collect(Object released) {
		collect();
	}

	public static void release() {
		collect();
	}

	public static void releaseMemory() {
		collect();
	}

	public static void releaseMemory(Object released) {
		collect();
	}

	public static void freeMemory() {
		collect();
	}

	public static void trimMemory() {
		collect();
	}

	public static void logMemory() {
		Runtime runtime = Runtime.getRuntime();
		long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
		DebugLog.Logger.debug("memory used " + usedKb + " KB of " + runtime.maxMemory() / 1024 + " KB");
	}
}
