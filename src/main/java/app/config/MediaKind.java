package app.config;

/**
 * The kind of media a MediaQuery lists folders of.
 */
public enum MediaKind {
    IMAGE, VIDEO
}
