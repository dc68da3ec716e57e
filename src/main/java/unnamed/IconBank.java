package unnamed;

/**
 * The x-status icons, and the menus that pick the own status, x-status and privacy.
 */
public final class IconBank {
    public static ImageStrip icons = new ImageStrip();

    static {
        try {
            icons.load("/icons.png", 16, 16);
        } catch (Exception e) {
        }
    }

    /**
     * kind 0 status, 1 x-status, 2 the Xtraz kind (pref 94), 3 privacy.
     */
    public void open(int kind) {
    }
}
