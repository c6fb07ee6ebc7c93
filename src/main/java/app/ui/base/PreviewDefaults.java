/*
 * Holds a single public integer constant for other code to read.
 */
package app.ui.base;

public final class PreviewDefaults {
    public static final int default_preview = 2130837504;

}
