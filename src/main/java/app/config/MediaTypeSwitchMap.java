package app.config;

// Switch-case index for each media type
public final class MediaTypeSwitchMap {

	/**
	 * Indexed by ordinal. Types other than IMAGE and VIDEO map to 0.
	 */
	public static final int[] MEDIA_TYPE = new int[MediaKind.values().length];

	static {
		MEDIA_TYPE[MediaKind.IMAGE.ordinal()] = 1;
		MEDIA_TYPE[MediaKind.VIDEO.ordinal()] = 2;
	}
}
