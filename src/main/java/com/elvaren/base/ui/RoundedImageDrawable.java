/*
 * Draws a bitmap clipped to a rounded rectangle or an oval, with an optional stroked border, by
 * painting through a BitmapShader. updateShaderMatrix recomputes fillRect, borderRect and the
 * shader's local matrix from the bounds and an ImageView ScaleType whenever the bounds or the
 * scale type change, and draw only paints those rectangles. wrapDrawable turns other drawables
 * into this class through drawableToBitmap, recursing into the layers of a LayerDrawable. The
 * border color follows drawable state through a ColorStateList, and the setters return this for
 * chaining.
 */
package com.elvaren.base.ui;

import app.ui.base.util.DebugLog.Logger;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView.ScaleType;

public class RoundedImageDrawable extends Drawable {

	/**
	 * boundsRect copies the drawable bounds and sourceRect is the bitmap's own 0..width, 0..height
	 * rectangle. fillRect is the area the image fills inside the border, and borderRect is the
	 * stroke path.
	 */
	private final RectF boundsRect = new RectF();
	private final RectF fillRect = new RectF();
	private final RectF sourceRect = new RectF();
	private final RectF borderRect = new RectF();
	private final Matrix shaderMatrix = new Matrix();
	private final Paint fillPaint;
	private final Paint borderPaint;

	/**
	 * Used only when isCircle is false.
	 */
	private float cornerRadius = 0.0F;
	private boolean isCircle = false;

	private float borderWidth = 0.0F;
	private ColorStateList borderColor = ColorStateList.valueOf(Color.BLACK);

	private ScaleType scaleType = ScaleType.FIT_XY;

	private final BitmapShader shader;
	private final int bitmapWidth;
	private final int bitmapHeight;

	public RoundedImageDrawable(Bitmap bitmap) {
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		sourceRect.set(0.0f, 0.0f, bitmapWidth, bitmapHeight);
		// CLAMP repeats edge pixels wherever the mapped bitmap is smaller than fillRect, for
		// example a small bitmap under CENTER.
		shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setShader(shader);

		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(borderColor.getColorForState(getState(), Color.BLACK));
		borderPaint.setStrokeWidth(borderWidth);
	}

	public static Drawable fromBitmap(Bitmap bitmap) {
		if(bitmap != null) {
			return new RoundedImageDrawable(bitmap);
		} else {
			return null;
		}
	}

	/**
	 * Returns null, this class and ColorDrawable unchanged. A LayerDrawable is changed in place:
	 * each layer's id is first replaced by its index so setDrawableByLayerId can reach every
	 * layer, even when ids repeat or are unset, and the original ids are restored afterwards. Any
	 * other drawable is rasterized, and it is returned as is when that yields no bitmap.
	 */
	public static Drawable wrapDrawable(Drawable drawable) {
		if(drawable == null) {
			return null;
		} else if(drawable instanceof RoundedImageDrawable) {
			return drawable;
		} else if(drawable instanceof ColorDrawable) {
			return drawable;
		} else if(drawable instanceof LayerDrawable) {
			LayerDrawable layer = (LayerDrawable) drawable;
			int n = layer.getNumberOfLayers();
			int[] ids = new int[n];
			for(int i = 0; i < n; i++) {
				ids[i] = layer.getId(i);
				layer.setId(i, i);
			}
			for(int i = 0; i < n; i++) {
				Drawable db = layer.getDrawable(i);
				layer.setDrawableByLayerId(i, wrapDrawable(db));
			}
			for(int i = 0; i < n; i++) {
				layer.setId(i, ids[i]);
			}
			return layer;
		} else {
			Bitmap bm = drawableToBitmap(drawable);
			if(bm != null) {
				return new RoundedImageDrawable(bm);
			} else {
				Logger.print("Failed to create bitmap from drawable!");
				return drawable;
			}
		}
	}

	/**
	 * The border is stroked first and the fill drawn over it. With a border, the inner rectangle's
	 * radius is cornerRadius minus borderWidth, floored at 0: radius 10 with border 4 gives 6, and
	 * border 12 gives 0.
	 */
	@Override
	public void draw(Canvas canvas) {
		if(isCircle) {
			if(borderWidth > 0) {
				canvas.drawOval(borderRect, borderPaint);
				canvas.drawOval(fillRect, fillPaint);
			} else {
				canvas.drawOval(fillRect, fillPaint);
			}
		} else {
			if(borderWidth > 0) {
				canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
				canvas.drawRoundRect(fillRect, Math.max(cornerRadius - borderWidth, 0), Math.max(cornerRadius - borderWidth, 0), fillPaint);
			} else {
				canvas.drawRoundRect(fillRect, cornerRadius, cornerRadius, fillPaint);
			}
		}
	}

	/**
	 * Always reports the bitmap's size, whatever the scale type.
	 */
	@Override
	public int getIntrinsicHeight() {
		return bitmapHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmapWidth;
	}

	/**
	 * TRANSLUCENT because the rounded corners and the oval leave transparent pixels.
	 */
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean isStateful() {
		return borderColor.isStateful();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		boundsRect.set(bounds);
		updateShaderMatrix();
	}

	/**
	 * Returns true only when the border color actually changes, so the drawable redraws only then;
	 * the fill does not depend on state.
	 */
	@Override
	protected boolean onStateChange(int[] state) {
		int newColor = borderColor.getColorForState(state, 0);
		if(borderPaint.getColor() != newColor) {
			borderPaint.setColor(newColor);
			return true;
		} else {
			return super.onStateChange(state);
		}
	}

	/**
	 * Alpha, color filter, dither and filtering apply to the fill paint only; the border paint is
	 * left as it is.
	 */
	@Override
	public void setAlpha(int alpha) {
		fillPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		fillPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public void setDither(boolean dither) {
		fillPaint.setDither(dither);
		invalidateSelf();
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		fillPaint.setFilterBitmap(filter);
		invalidateSelf();
	}

	/**
	 * Expects a non-null drawable. A BitmapDrawable gives back its own bitmap; any other drawable
	 * is drawn into a new ARGB_8888 bitmap of its intrinsic size, which also resets its bounds. A
	 * non-positive width or height, such as -1, yields null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if(drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		Bitmap bitmap = null;

		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		if(width > 0 && height > 0) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * CENTER translates without scaling: fillRect 100x100 with a 60x40 bitmap gives an offset of
	 * (20, 30). CENTER_CROP scales by whichever side covers fillRect: a 400x200 bitmap in 100x100
	 * has 400*100 > 100*200, so the scale is 0.5, delX is -50, and (int)(-49.5) becomes -49. FIT_*
	 * and CENTER_INSIDE first place the bitmap in the bounds, take its mapped rectangle as
	 * borderRect, shrink that by the border into fillRect, then refit the bitmap to fillRect.
	 */
	private void updateShaderMatrix() {
		// 로컬 변환 매트릭스 포인트 계산
		borderRect.set(boundsRect);
		// Fallback rectangles; each case below sets both again for its own scale type.
		fillRect.set(borderWidth, borderWidth, borderRect.width() - borderWidth, borderRect.height() - borderWidth);
		switch(scaleType) {
			case CENTER:
				borderRect.set(boundsRect);
				fillRect.set(borderWidth, borderWidth, borderRect.width() - borderWidth, borderRect.height() - borderWidth);
				shaderMatrix.set(null);
				float dx = (fillRect.width() - bitmapWidth) * 0.5f;
				float dy = (fillRect.height() - bitmapHeight) * 0.5f;
				shaderMatrix.setTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
				break;
			case CENTER_CROP:
				borderRect.set(boundsRect);
				fillRect.set(borderWidth, borderWidth, borderRect.width() - borderWidth, borderRect.height() - borderWidth);
				shaderMatrix.set(null);
				float delX = 0f, delY = 0f;
				float scale = 1.0f;
				if(bitmapWidth * fillRect.height() > fillRect.width() * bitmapHeight) {
					scale = fillRect.height() / (float) bitmapHeight;
					delX = (fillRect.width() - bitmapWidth * scale) * 0.5f;
				} else {
					scale = fillRect.width() / (float) bitmapWidth;
					delY = (fillRect.height() - bitmapHeight * scale) * 0.5f;
				}
				shaderMatrix.setScale(scale, scale);
				shaderMatrix.postTranslate((int) (delX + 0.5f) + borderWidth, (int) (delY + 0.5f) + borderWidth);
				break;
			case CENTER_INSIDE:
				shaderMatrix.set(null);
				float scaleX = 1.0f;
				// Scales only down: a 400x200 bitmap in 100x100 gets min(0.25, 0.5) = 0.25, so it
				// becomes 100x50 with a vertical offset of 25.
				if(bitmapWidth > boundsRect.width() || bitmapHeight > boundsRect.height()) {
					scaleX = Math.min(boundsRect.width() / (float) bitmapWidth,  boundsRect.height() / (float) bitmapHeight);
				}
				dx = (int) ((boundsRect.width() -  bitmapWidth * scaleX) * 0.5f + 0.5f);
				dy = (int) ((boundsRect.height() - bitmapHeight * scaleX) * 0.5f + 0.5f);
				shaderMatrix.setScale(scaleX, scaleX);
				shaderMatrix.postTranslate(dx, dy);
				borderRect.set(sourceRect);
				shaderMatrix.mapRect(borderRect);
				fillRect.set(borderRect.left + borderWidth, borderRect.top + borderWidth, borderRect.right - borderWidth, borderRect.bottom - borderWidth);
				shaderMatrix.setRectToRect(sourceRect, fillRect, Matrix.ScaleToFit.FILL);
				break;
			case FIT_CENTER:
				borderRect.set(sourceRect);
				shaderMatrix.setRectToRect(sourceRect, boundsRect, Matrix.ScaleToFit.CENTER);
				shaderMatrix.mapRect(borderRect);
				fillRect.set(borderRect.left + borderWidth, borderRect.top + borderWidth, borderRect.right - borderWidth, borderRect.bottom - borderWidth);
				shaderMatrix.setRectToRect(sourceRect, fillRect, Matrix.ScaleToFit.FILL);
				break;
			case FIT_END:
				borderRect.set(sourceRect);
				shaderMatrix.setRectToRect(sourceRect, boundsRect, Matrix.ScaleToFit.END);
				shaderMatrix.mapRect(borderRect);
				fillRect.set(borderRect.left + borderWidth, borderRect.top + borderWidth, borderRect.right - borderWidth, borderRect.bottom - borderWidth);
				shaderMatrix.setRectToRect(sourceRect, fillRect, Matrix.ScaleToFit.FILL);
				break;
			case FIT_START:
				borderRect.set(sourceRect);
				shaderMatrix.setRectToRect(sourceRect, boundsRect, Matrix.ScaleToFit.START);
				shaderMatrix.mapRect(borderRect);
				fillRect.set(borderRect.left + borderWidth, borderRect.top + borderWidth, borderRect.right - borderWidth, borderRect.bottom - borderWidth);
				shaderMatrix.setRectToRect(sourceRect, fillRect, Matrix.ScaleToFit.FILL);
				break;
			case FIT_XY:
			default:
				borderRect.set(boundsRect);
				fillRect.set(0 + borderWidth, 0 + borderWidth, borderRect.width() - borderWidth, borderRect.height() - borderWidth);
				shaderMatrix.set(null);
				shaderMatrix.setRectToRect(sourceRect, fillRect, Matrix.ScaleToFit.FILL);
				break;
		}
		// The stroke is centered on its path, so insetting by half the width keeps the whole
		// border inside the area found above.
		borderRect.inset(borderWidth / 2.0F, borderWidth / 2.0F);
		shader.setLocalMatrix(shaderMatrix);
	}

	/**
	 * Does not invalidate; the new radius shows on the next draw.
	 */
	public RoundedImageDrawable setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
		return this;
	}

	/**
	 * Updates only the stroke width; fillRect and borderRect keep the old inset until the next
	 * bounds or scale-type change reruns updateShaderMatrix.
	 */
	public RoundedImageDrawable setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		this.borderPaint.setStrokeWidth(this.borderWidth);
		return this;
	}

	/**
	 * A null list is replaced by ColorStateList.valueOf(0), and the paint takes its color for the
	 * current state at once.
	 */
	public RoundedImageDrawable setBorderColor(ColorStateList borderColor) {
		if(borderColor == null) {
			borderColor = ColorStateList.valueOf(0);
		}
		this.borderColor = borderColor;
		borderPaint.setColor(borderColor.getColorForState(getState(), Color.BLACK));
		return this;
	}

	public RoundedImageDrawable setCircle(boolean isCircle) {
		this.isCircle = isCircle;
		return this;
	}

	/**
	 * Null is treated as FIT_XY, and the matrix is recomputed only when the type actually changes.
	 */
	public RoundedImageDrawable setScaleType(ScaleType scaleType) {
		if(scaleType == null) {
			scaleType = ScaleType.FIT_XY;
		}
		if(this.scaleType != scaleType) {
			this.scaleType = scaleType;
			updateShaderMatrix();
		}
		return this;
	}

}
