/*
 * Lets the user walk a folder tree from the root and hand a chosen folder path to a PathListener.
 * open() builds the single instance on first use, then resets to "/", lists it through
 * FileAccess.list and shows the list. The list calls back into compare, fillDisplay, onItemChanged
 * and onSelect, and commandAction handles the soft keys. All state is static and shared by every
 * caller, so the constructor must have run before resetBrowser or reloadEntries touch browserList.
 * Paths and folder names both end in '/', so appending a folder name gives the child path and
 * "../" moves up.
 */
package unnamed;

import java.io.IOException;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;

import mip.MIP;

public final class FileBrowser implements ItemHandler, CommandListener, ScreenListener {
    private static Command backCommand = new Command(Strings.get("J0"), Command.SCREEN, 0),
            selectCommand = new Command(Strings.get("G0"), Command.OK, 1),
            menuCommand = new Command(Strings.get("M0"), Command.OK, 1);
    /**
     * Passed to every FileAccess.list call; changing it takes effect on the next listing, not on
     * the one shown.
     */
    private static boolean showHidden = false;
    private static FileBrowser instance;
    private static FileList browserList;
    private static PathListener listener;
    private static ImageStrip folderIcon;
    /**
     * Names from the last listing, folders ending in '/'; replaced by an empty array on each
     * reset, so a failed listing leaves it empty.
     */
    private static String[] entries;
    /**
     * Always ends with '/': it starts as "/" and then either gains a folder name or is cut just
     * after a slash.
     */
    private static String currentPath;

    public FileBrowser() {
        instance = this;

        folderIcon = new ImageStrip();
        try {
            folderIcon.load("/fs.png", -1, -1);
        } catch (IOException e) {
        }

        browserList = new FileList(null, false);
        browserList.owner = this;
        browserList.setListener(this);
        browserList.setHeaderInfo(folderIcon);
        // Icon strips shorter than 16 pixels get font size 8; taller ones get 0.
        browserList.setFontSize((folderIcon.height < 16) ? 8 : 0);
        browserList.setOffset(-(browserList.getDefaultItemHeight() / 2));
        browserList.setIcons(folderIcon.getImage(0), null);

        MainController.applyColors(browserList);

        browserList.setActive(false);
    }

    /**
     * Empties both the entry array and the list between pause and resume, so a listing that throws
     * afterwards leaves an empty panel rather than stale names.
     */
    private static void resetBrowser() {
        browserList.pause();
        entries = new String[0];
        browserList.clearItems();
        browserList.resume();
    }

    // parent entry first, then folders, then files
    private static int sortRank(String name) {
        // Example: "../" ranks 0, "music/" 10 and "a.txt" 20, so the parent entry sorts first,
        // then folders, then files.
        if (name.equals("../")) return 0;

        if (name.endsWith("/")) return 10;

        return 20;
    }

    public final int compare(ListItem a, ListItem b) {
        String na = (String) a.name;
        String nb = (String) b.name;

        int ra = sortRank(na);
        int rb = sortRank(nb);

        // Within one rank the order ignores case, so "B.txt" sorts after "a.txt".
        if (ra == rb) return na.toLowerCase().compareTo(nb.toLowerCase());

        return ra < rb ? -1 : 1;
    }

    /**
     * Rebuilds the list from entries in array order and selects from the start. The label is
     * refreshed only when there is at least one entry, because getSelected has nothing to return
     * on an empty list.
     */
    private static void reloadEntries() {
        browserList.pause();
        browserList.clearItems();
        for (int i = 0; i < entries.length; i++) {
            browserList.addItem(null, entries[i]);
        }
        browserList.selectItem(null);
        browserList.resume();
        if (entries.length > 0) updateLabel((String) browserList.getSelected().name);
    }

    public static void setShowHidden(boolean show) {
        showHidden = show;
    }

    public static void setListener(PathListener l) {
        listener = l;
    }

    /**
     * "../" strips the last segment: for "/a/b/" (length 6), lastIndexOf('/', 4) is 2, giving
     * "/a/". For "/" the search starts at -1 and finds nothing, so the path stays "/". Files are
     * ignored, and a folder is appended to the path and listed. A listing error is reported and
     * the panel is left empty.
     */
    public final void openEntry(ListItem item) {
        String name;
        if ((name = (String) item.name).equals("../")) {
            int slashPos = currentPath.lastIndexOf('/', currentPath.length() - 2);
            if (slashPos != -1) {
                currentPath = currentPath.substring(0, slashPos + 1);
            } else {
                // End of tree
                currentPath = "/";
            }
            resetBrowser();
            try {
                entries = FileAccess.list(currentPath, showHidden);
            } catch (AppException e) {
                AppException.report(e);
            }
            reloadEntries();
            return;
        }
        if (!name.endsWith("/")) {
            return;
        }
        currentPath += name;
        resetBrowser();
        try {
            entries = FileAccess.list(currentPath, showHidden);
        } catch (AppException e) {
            AppException.report(e);
        }
        // Reload panel
        reloadEntries();
    }

    /**
     * Sets the list label for the highlighted name. "../" shows the parent path, computed as in
     * openEntry. At the root a folder shows its size from LocalFileAccess.sizeOf. Deeper folders
     * show their full path. A file opens through LocalFileAccess to read its length. Sizes are
     * shifted right by 10, that is, whole units of 1024 bytes.
     */
    private static void updateLabel(String name) {
        if (name.equals("../")) {
            int slashPos = currentPath.lastIndexOf('/', currentPath.length() - 2);
            String newPath;
            if (slashPos != -1) {
                newPath = currentPath.substring(0, slashPos + 1);
            } else {
                // End of tree
                newPath = "/";
            }
            browserList.setLabel(newPath);
            return;
        }
        if (name.endsWith("/") & currentPath.equals("/")) {
            try {
                browserList.setLabel(Strings.get("E4") + ": " + (LocalFileAccess.sizeOf(name) >> 10) + Strings.get("y2"));
            } catch (Exception e) {
                e.printStackTrace();
                ListScreen.setScreenTitle("???");
            }
            return;
        }
        if (name.endsWith("/") & !currentPath.equals("/")) {
            browserList.setLabel(currentPath + name);
            return;
        }
        // Example: "song.mp3" of 5120 bytes gives "MP3, 5" followed by the "y2" string. A name
        // without a dot gives only the size, and any failure leaves the label unchanged.
        try {
            int dotPos = name.lastIndexOf('.');
            int size = 0;

            FileAccess file = new LocalFileAccess();

            file.open(currentPath + name);
            size = (int) (file.length() >> 10);
            file.close();

            String fileType = "";
            fileType = dotPos != -1 ? name.substring(dotPos + 1).toUpperCase() + ", " : "";
            fileType += size + Strings.get("y2");

            browserList.setLabel(fileType);
        } catch (Exception e) {
        }
    }

    public final void onItemChanged(ListScreen list) {
        if (list == browserList) {
            updateLabel((String) browserList.getSelected().name);
        }
    }

    public final void fillDisplay(ListItem item, CellData data) {
        String name = (String) item.name;

        data.text = name;

        // Icon 0, the first image of the strip, marks folders; every other name gets icon 1.
        data.iconIndex = name.endsWith("/") ? 0 : 1;
        data.color = browserList.getBorderColor();
        data.fontStyle = 0;
    }

    public final void onSelect(ListScreen list) {
        if (list == browserList) openEntry(browserList.getSelected());
    }

    public final void onKey(ListScreen list, int keyCode, int type) {
    }

    /**
     * Always starts again from the root, whatever path was open before.
     */
    public static void open() {
        if (instance == null) new FileBrowser();
        resetBrowser();
        currentPath = "/";
        entries = FileAccess.list("/", showHidden);
        reloadEntries();
        browserList.show(MIP.display);
    }

    /**
     * Acts only while the list is showing. The menu command opens the highlighted entry. Select
     * passes currentPath plus the folder name to the listener, so setListener must have been
     * called, and does nothing on a file. Back returns to the main screen.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (MainController.isShowing(browserList)) {
            if (cmd == menuCommand) {
                openEntry(browserList.getSelected());
                return;
            }
            if (cmd == selectCommand) {
                String name;
                if (!(name = (String) browserList.getSelected().name).endsWith("/")) {
                    return;
                } else {
                    listener.open(currentPath + name);
                }
            } else if (cmd == backCommand) {
                ImageBank.showMain();
                return;
            }
        }
    }
}
