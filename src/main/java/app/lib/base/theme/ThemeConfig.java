package app.lib.base.theme;

/**
 * Colours of the screen themes. FilterAdapter takes the camera's as the ripple colour of its
 * buttons.
 */
public class ThemeConfig {
    public enum Mode {
        CAMERA(0x33FFFFFF);

        private final int color;

        Mode(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }
    }
}
