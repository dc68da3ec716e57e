package unnamed;

import javax.microedition.lcdui.Image;

/**
 * What one row of a ListScreen shows; fillItem sets it, paintItem draws it.
 */
public final class CellData {
    public String text;
    public int color;
    public int fontStyle;
    public int indent;
    public int iconGroup;
    public int iconIndex;
    public int statusIndex;
    public int sideIndex;
    public Image image;

    public void reset() {
        text = null;
        color = 0;
        fontStyle = 0;
        indent = 0;
        iconGroup = 0;
        iconIndex = -1;
        statusIndex = -1;
        sideIndex = -1;
        image = null;
    }
}
