/*
 * An ImageView that clips its drawing to a rounded rectangle the size of the view. The corner
 * radius comes from a dimension resource, with 12 px as the fallback.
 */
package com.elvaren.android.filter.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.elvaren.android.pictail.sub1.R;

@SuppressLint("AppCompatCustomView")
public class RoundCornerImageView extends ImageView {

	private float cornerRadius = 12f;

	public RoundCornerImageView(Context context) {
		super(context);
		init();
	}

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		// Before API 18, hardware-accelerated canvases do not support clipPath, so this view is
		// drawn in a software layer there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		try {
			cornerRadius = getResources().getDimension(R.dimen.filter_down_dialog_radius);
		} catch (Exception e) {
			// Used when the dimension resource cannot be read, matching the field's initial value.
			cornerRadius = 12f;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A fresh path is built on each draw from the current width and height, so the clip
		// follows size changes.
		Path clipPath = new Path();
		RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
		clipPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}
}
