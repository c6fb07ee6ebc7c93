package app.config;

// Switch-case index for each media type
public final class MediaTypeSwitchMap {

	/**
	 * Indexed by ordinal. Types other than IMAGE and VIDEO map to 0.
	 */
	public static final int[] MEDIA_TYPE = new int[MediaType.values().length];

	static {
		MEDIA_TYPE[MediaType.IMAGE.ordinal()] = 1;
		MEDIA_TYPE[MediaType.VIDEO.ordinal()] = 2;
	}
}
