package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One row of a FileList.
 */
public final class ListItem {
    public Image icon;
    public Object name;

    ListItem(Image icon, Object name) {
        this.icon = icon;
        this.name = name;
    }
}
