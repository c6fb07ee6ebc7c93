/*
 * createAnimator turns the type into ObjectAnimators on the view's alpha and scale. BounceIn and
 * ZoomOut join three of them in an AnimatorSet that plays them at once. The intensity is read when
 * the animator is built, so changing it later does not alter an animator already made.
 */
package app.ui.base.animation.effect;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * One animation type applied to a view. The intensity is the alpha the view shows at full
 * visibility (1 unless set).
 */
public class ViewEffect {

	private final AnimationType type;
	private float intensity = 1f;

	public ViewEffect(AnimationType type) {
		this.type = type;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}

	Animator createAnimator(View view) {
		switch (type) {
			case FadeIn:
				return ObjectAnimator.ofFloat(view, View.ALPHA, 0f, intensity);
			case FadeOut:
				return ObjectAnimator.ofFloat(view, View.ALPHA, intensity, 0f);
			case BounceIn:
				// With intensity 0.5 the view grows from 0.3 to full scale while its alpha goes 0
				// to 0.5.
				return together(ObjectAnimator.ofFloat(view, View.ALPHA, 0f, intensity),
						ObjectAnimator.ofFloat(view, View.SCALE_X, 0.3f, 1f),
						ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.3f, 1f));
			case ZoomOut:
			// ZoomOut shares the default branch, so any type without its own case plays ZoomOut.
			default:
				return together(ObjectAnimator.ofFloat(view, View.ALPHA, intensity, 0f),
						ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.3f),
						ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.3f));
		}
	}

	private static Animator together(Animator... animators) {
		AnimatorSet set = new AnimatorSet();
		set.playTogether(animators);
		return set;
	}
}
