package app.ui.base.animation.effect;

/**
 * The view animations the app plays; each makes its ViewEffect.
 */
public enum AnimationType {
	FadeIn,
	FadeOut,
	BounceIn,
	ZoomOut;

	public ViewEffect createEffect() {
		return new ViewEffect(this);
	}
}
