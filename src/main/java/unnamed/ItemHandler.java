package unnamed;

/**
 * Orders and fills the rows of a FileList.
 */
public interface ItemHandler {
    int compare(ListItem a, ListItem b);

    void fillDisplay(ListItem item, CellData data);
}
