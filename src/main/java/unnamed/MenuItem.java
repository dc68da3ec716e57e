package unnamed;

/**
 * One entry of a soft-key menu: its label key, the action it runs and its icon.
 */
public final class MenuItem {
    public String label;
    public int action;
    public int iconIndex;
    /** The icon set, as ListScreen numbers them. */
    public int iconGroup;

    public MenuItem(String label, int action, int iconIndex, int iconGroup) {
        this.label = label;
        this.action = action;
        this.iconIndex = iconIndex;
        this.iconGroup = iconGroup;
    }
}
