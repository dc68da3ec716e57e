package unnamed;

/**
 * What a ListScreen tells its listener: the focus moved, fire was pressed, a key came.
 */
public interface ScreenListener {
    void onItemChanged(ListScreen screen);

    void onSelect(ListScreen screen);

    void onKey(ListScreen screen, int keyCode, int type);
}
