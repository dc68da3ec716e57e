package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The icon sets of the menus: statuses, privacy and the x-status kinds.
 */
public final class Icons {
    public ImageStrip baseIcons = new ImageStrip();
    public ImageStrip secondaryIcons = new ImageStrip();
    public ImageStrip tertiaryIcons = new ImageStrip();

    public Icons() {
        try {
            baseIcons.load("/icons.png", 16, 16);
            secondaryIcons.load("/icons.png", 16, 16);
            tertiaryIcons.load("/icons.png", 16, 16);
        } catch (Exception e) {
        }
    }

    /**
     * The icon of the own x-status (pref 95), or null without one.
     */
    public static Image load() {
        int index = Prefs.getInt(95);
        if (index < 0 || index >= IconBank.icons.images.size()) {
            return null;
        }
        return IconBank.icons.getImage(index);
    }
}
