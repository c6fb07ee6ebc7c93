/*
 * Walks a view tree depth first and detaches its drawables, for screens being torn down. Every
 * public entry point ends in unbindDrawables. The list and sparse-array forms read each weak
 * reference first; a reference already cleared yields null, which unbindDrawables returns on.
 */
package app.ui.base.util;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lets go of a destroyed view tree's drawables: backgrounds and images lose their callbacks, so
 * they no longer hold the views (and through them the activity). Null views are skipped.
 */
public class ViewUtils {

	/**
	 * Clears this view's background callback, then an ImageView's image, then recurses into each
	 * child, so one call on a root handles the whole subtree.
	 */
	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			if (imageView.getDrawable() != null) {
				imageView.getDrawable().setCallback(null);
			}
			// Also takes the drawable out of the ImageView, so the view no longer references it.
			imageView.setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
		}
	}

	/**
	 * This method and the four after it do nothing beyond calling unbindDrawables.
	 */
	public static void recycle(View view) {
		unbindDrawables(view);
	}

	public static void release(View view) {
		unbindDrawables(view);
	}

	public static void releaseView(View view) {
		unbindDrawables(view);
	}

	public static void detach(View view) {
		unbindDrawables(view);
	}

	public static void setupDecorView(View decorView) {
		unbindDrawables(decorView);
	}

	public static void recycleViews(List<WeakReference<View>> views) {
		if (views == null) {
			return;
		}
		for (WeakReference<View> ref : views) {
			if (ref != null) {
				// get() gives null once the view has been collected, and unbindDrawables skips it.
				unbindDrawables(ref.get());
			}
		}
	}

	public static void releaseViews(SparseArray<WeakReference<View>> views) {
		if (views == null) {
			return;
		}
		// Walks by index with valueAt, so keys play no part; null slots are skipped below.
		for (int i = 0; i < views.size(); i++) {
			WeakReference<View> ref = views.valueAt(i);
			if (ref != null) {
				unbindDrawables(ref.get());
			}
		}
	}
}
