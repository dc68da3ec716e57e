package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A ListScreen of ListItems; its owner orders and fills the rows.
 */
public final class FileList extends ListScreen {
    public ItemHandler owner;
    private Vector entries = new Vector();
    private boolean unsorted;
    private int offset;

    public FileList(String label, boolean unsorted) {
        super(label);
        this.unsorted = unsorted;
    }

    protected int getItemCount() {
        return entries.size();
    }

    protected void fillItem(int index, CellData data) {
        ListItem item = (ListItem) entries.elementAt(index);
        data.image = item.icon;
        owner.fillDisplay(item, data);
        data.indent = offset;
    }

    /**
     * An inactive list is not painted.
     */
    public void setActive(boolean active) {
        if (active) {
            resume();
        } else {
            pause();
        }
    }

    /** The horizontal offset of every row. */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void clearItems() {
        entries.removeAllElements();
        focusIndex = 0;
    }

    /**
     * Unless the list is unsorted, the item goes before the first one that the owner orders
     * after it.
     */
    public void addItem(Image icon, String name) {
        ListItem item = new ListItem(icon, name);
        int i = entries.size();
        if (!unsorted) {
            while (i > 0 && owner.compare((ListItem) entries.elementAt(i - 1), item) > 0) {
                i--;
            }
        }
        entries.insertElementAt(item, i);
        requestRepaint();
    }

    /** Null selects the first item. */
    public void selectItem(ListItem item) {
        setFocusIndex(item == null ? 0 : entries.indexOf(item));
    }

    public ListItem getSelected() {
        return (ListItem) entries.elementAt(focusIndex);
    }
}
