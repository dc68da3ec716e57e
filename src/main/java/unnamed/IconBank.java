/*
 * Shows an implicit list for one of four own-settings choices: status, x-status, Xtraz kind or
 * privacy. It preselects the row of the stored pref. When a row is picked, it writes the pref,
 * saves all prefs, sends the status if connected and refreshes the contact-list screen's two
 * icons. The kind stored by open is what commandAction later reads, so open must run first on the
 * same instance.
 */
package unnamed;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.List;

import mip.MIP;

/**
 * The x-status icons, and the menus that pick the own status (pref 192), x-status (pref 95, -1
 * for none), Xtraz kind (pref 94) and privacy (pref 115, 1 to 5). A pick is stored and, online,
 * sent; the x-status then goes on to the Xtraz form.
 */
public final class IconBank implements CommandListener {
    public static ImageStrip icons = new ImageStrip();
    /** The statuses that can be chosen, in the order of their icons. */
    private static final int[] statuses = { 0, 32, 2, 4, 16, 1, 16384, 12288, 20480, 24576, 8193, 256, 512 };
    /**
     * Set by open and read by commandAction, so it tells the listener which pref the shown list
     * edits.
     */
    private int kind;

    static {
        try {
            // Frames are 16 by 16 cut from one image; a load error is caught and leaves the strip
            // empty.
            icons.load("/icons.png", 16, 16);
        } catch (Exception e) {
        }
    }

    /**
     * kind 0 status, 1 x-status, 2 the Xtraz kind (pref 94), 3 privacy.
     */
    public void open(int kind) {
        this.kind = kind;
        List list = new List(Strings.get(kind == 0 ? "24" : kind == 1 ? "34" : kind == 2 ? "g1" : "44"), List.IMPLICIT);
        int selected = 0;
        switch (kind) {
            case 0:
                for (int i = 0; i < statuses.length; i++) {
                    int index = MainController.findFlagIndex(statuses[i]);
                    list.append(MainController.findStatusName(index), MIP.resources.baseIcons.getImage(index));
                    // Keeps the last row whose status equals pref 192; if none matches, row 0
                    // stays selected.
                    selected = statuses[i] == Prefs.getInt(192) ? i : selected;
                }
                break;
            case 1:
                for (int i = 0; i < 38; i++) {
                    list.append(MainController.getCharName(i), icons.getImage(i));
                }
                // Pref 95 holds -1 for no x-status, and max turns that into row 0, the same row
                // commandAction stores back as -1.
                selected = Math.max(Prefs.getInt(95), 0);
                break;
            case 2:
                for (int i = 0; i < 3; i++) {
                    list.append(Integer.toString(i), MIP.resources.tertiaryIcons.getImage(i));
                }
                selected = Prefs.getInt(94);
                break;
            default:
                for (int i = 0; i < 5; i++) {
                    list.append(MainController.getColorName(i), MIP.resources.secondaryIcons.getImage(i));
                }
                // Privacy is stored 1 to 5, so pref 115 of 3 selects row 2.
                selected = Prefs.getInt(115) - 1;
        }
        list.setSelectedIndex(selected, true);
        list.addCommand(MainController.backCommand);
        list.setCommandListener(this);
        MIP.display.setCurrent(list);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            int i = ((List) d).getSelectedIndex();
            switch (kind) {
                case 0:
                    Prefs.setInt(192, statuses[i]);
                    break;
                case 1:
                    // Row 0 is saved as -1, not 0, so picking it clears the x-status and
                    // Icons.load then gives null.
                    Prefs.setInt(95, i == 0 ? -1 : i);
                    break;
                case 2:
                    Prefs.setInt(94, i);
                    break;
                default:
                    Prefs.setInt(115, i + 1);
            }
            Prefs.save();
            if (Applier.isConnected()) {
                // Whatever kind was edited, the send takes pref 94 as its argument.
                Applier.sendStatus(Prefs.getInt(94));
            }
            // Both icons are read back from the prefs just saved: the status icon through pref
            // 192's flag index, the x-status icon through pref 95.
            ImageBank.getScreen().setIcons(MIP.resources.baseIcons.getImage(
                    MainController.findFlagIndex(Prefs.getInt(192))), Icons.load());
            if (kind == 1) {
                MainScreen.nameField.setString(Prefs.getString(39));
                MainScreen.descriptionField.setString(Prefs.getString(7));
                MIP.display.setCurrent(MainScreen.form);
                return;
            }
        }
        // Reached on Back, or after a pick of any kind but x-status.
        MainScreen.populateMenu(kind == 2 ? 0 : 6, ImageBank.getScreen());
    }
}
