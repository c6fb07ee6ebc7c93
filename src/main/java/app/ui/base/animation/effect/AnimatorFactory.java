/*
 * create and both with overloads wrap a ViewEffect in an AnimationBuilder. Settings only collect
 * on the builder. Each start or playOn call then builds a fresh Animator for the given view and
 * applies them to it, so one builder can play the effect on several views in turn. The setters
 * return void, so calls cannot be chained.
 */
package app.ui.base.animation.effect;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and plays a ViewEffect on a view. Callers hold the builder under three names
 * (Builder, AnimatorBuilder, AnimationBuilder); the factory returns one type that is all three.
 */
public class AnimatorFactory {

	public static AnimationBuilder create(AnimationType type) {
		return new AnimationBuilder(type.createEffect());
	}

	public static AnimationBuilder with(AnimationType type) {
		return create(type);
	}

	public static AnimationBuilder with(ViewEffect effect) {
		return new AnimationBuilder(effect);
	}

	public static class Builder {
		private final ViewEffect effect;
		/**
		 * -1 means no duration was set. start applies only values of 0 or more, so the Animator
		 * keeps its own default otherwise.
		 */
		private long duration = -1;
		private long startDelay;
		/**
		 * Null leaves the animator's default interpolator in place.
		 */
		private TimeInterpolator interpolator;
		/**
		 * Listeners only accumulate: setListener and withListener also add, so calling either
		 * twice attaches both listeners.
		 */
		private final List<Animator.AnimatorListener> listeners = new ArrayList<>();

		Builder(ViewEffect effect) {
			this.effect = effect;
		}

		public void setDuration(long duration) {
			this.duration = duration;
		}

		public void duration(long duration) {
			setDuration(duration);
		}

		public void setInterpolator(TimeInterpolator interpolator) {
			this.interpolator = interpolator;
		}

		public void addListener(Animator.AnimatorListener listener) {
			listeners.add(listener);
		}

		public void setListener(Animator.AnimatorListener listener) {
			addListener(listener);
		}

		public void withListener(Animator.AnimatorListener listener) {
			addListener(listener);
		}

		public void setStartDelay(long delay) {
			this.startDelay = delay;
		}

		public void setDelay(long delay) {
			setStartDelay(delay);
		}

		public void delay(long delay) {
			setStartDelay(delay);
		}

		public void start(View view) {
			Animator animator = effect.createAnimator(view);
			if (duration >= 0) {
				animator.setDuration(duration);
			}
			// The delay is always applied, 0 when none was set.
			animator.setStartDelay(startDelay);
			if (interpolator != null) {
				animator.setInterpolator(interpolator);
			}
			for (Animator.AnimatorListener listener : listeners) {
				animator.addListener(listener);
			}
			animator.start();
		}

		public void playOn(View view) {
			start(view);
		}
	}

	public static class AnimatorBuilder extends Builder {
		AnimatorBuilder(ViewEffect effect) {
			super(effect);
		}
	}

	public static class AnimationBuilder extends AnimatorBuilder {
		AnimationBuilder(ViewEffect effect) {
			super(effect);
		}
	}
}
