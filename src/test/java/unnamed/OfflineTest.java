/*
 * Starts the MIDlet once in MicroEmulator and tests its offline features by key presses and
 * commands. It also holds the static helpers that ContactListTest, OnlineTest and ExitTest call to
 * read the active screen, list menu labels, open the main menu and settings pages, pick a menu
 * item and fill text fields. backToList runs before each test, so each one begins on the contact
 * list with no menu open. The helpers assume menu mode 1 means an open menu, whose items are in
 * the active ListScreen's items vector.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.Phone;
import mip.MIP;

/**
 * The offline jobs, each from the MIDlet's start in MicroEmulator, driven by keys and commands.
 */
public class OfflineTest {
    @BeforeClass
    public static void boot() {
        // One MIDlet for the whole class. Each test leaves it where backToList can recover.
        Phone.start("mip.MIP");
    }

    @Before
    public void backToList() {
        ImageBank.showMain();
        // Menu mode 1 is an open menu, and the right soft key closes it.
        if (screen().getMenuMode() == 1) {
            Phone.key(Phone.SOFT_RIGHT);
        }
    }

    static ListScreen screen() {
        Phone.current();
        return ListScreen.getActiveScreen();
    }

    static String labels() {
        StringBuffer buffer = new StringBuffer();
        // Labels are joined with single spaces and the trailing space is trimmed, so a menu with
        // no items gives "".
        for (int i = 0; i < screen().items.size(); i++) {
            buffer.append(((MenuItem) screen().items.elementAt(i)).label).append(' ');
        }
        return buffer.toString().trim();
    }

    /** Moves down the open menu to the item and fires it. */
    static void choose(String label) {
        // choose needs an open menu. The count of DOWN presses assumes the focus starts on item 0.
        assertEquals(1, screen().getMenuMode());
        int i = 0;
        // One DOWN for each item passed. An absent label runs past the end, and elementAt then
        // throws.
        while (!((MenuItem) screen().items.elementAt(i)).label.equals(label)) {
            i++;
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    static void mainMenu(String label) {
        Phone.key(Phone.SOFT_LEFT);
        choose(label);
    }

    static Form page(String label) {
        // k3 is the settings menu, and the chosen item opens its page as a Form.
        mainMenu("k3");
        choose(label);
        return (Form) Phone.current();
    }

    static void type(Form form, int item, String text) {
        ((TextField) form.get(item)).setString(text);
    }

    @Test
    public void startShowsTheListAndItsMenus() {
        assertSame(ImageBank.getScreen(), screen());
        Phone.key(Phone.SOFT_LEFT);
        // Offline the main menu offers to connect (13), not key lock or disconnect.
        assertEquals("u1 u0 g1 k3 F4 _3 Y0 X1", labels());
        // UP from the first item wraps to the last, index 7 of the eight.
        Phone.key(Phone.UP);
        assertEquals(7, ListScreen.selectedIndex);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Two DOWN presses from 7 wrap to 0 and then 1.
        assertEquals(1, ListScreen.selectedIndex);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, screen().getMenuMode());
        // No contact has the focus, so the right soft key opens no contact menu.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, screen().getMenuMode());
    }

    @Test
    public void settingsPagesStoreOnOkAndLeaveOnBack() {
        mainMenu("k3");
        assertEquals("l3 r3 p3 q3 t3 n3 B4 m3 b0 m0", labels());
        Phone.key(Phone.SOFT_RIGHT);
        Form connection = page("r3");
        assertEquals("localhost", ((TextField) connection.get(0)).getString());
        type(connection, 0, "host.test");
        type(connection, 1, "4000");
        ((ChoiceGroup) connection.get(2)).setSelectedIndex(2, true);
        // K0 stores the page and returns to display mode 2 with the settings menu open.
        Phone.command("K0");
        assertEquals(2, MIP.displayMode);
        assertEquals("host.test", Prefs.getString(1));
        assertEquals(2, Prefs.getInt(83));
        // The proxy page is offered for the third connection type.
        assertTrue(labels().startsWith("l3 r3 D p3"));
        Phone.key(Phone.SOFT_RIGHT);
        type(page("r3"), 0, "other.test");
        // J0 leaves the page without storing, so pref 1 keeps "host.test".
        Phone.command("J0");
        assertEquals("host.test", Prefs.getString(1));
        Phone.key(Phone.SOFT_RIGHT);
        String[] pages = { "r3", "D", "p3", "t3", "n3", "B4", "m3" };
        for (int i = 0; i < pages.length; i++) {
            Form form = page(pages[i]);
            assertTrue(form.size() > 0);
            // An emptied number field is stored as 0.
            for (int j = 0; j < form.size(); j++) {
                if (form.get(j) instanceof TextField && ((TextField) form.get(j)).getConstraints() == TextField.NUMERIC) {
                    type(form, j, "");
                }
            }
            Phone.command("K0");
            // The page label is the assertion message, so a failure names the page.
            assertEquals(pages[i], 2, MIP.displayMode);
            Phone.key(Phone.SOFT_RIGHT);
        }
    }

    @Test
    public void accountsAreAddedAndRemoved() {
        Form accounts = page("l3");
        type(accounts, 0, "1001");
        type(accounts, 1, "secret");
        Phone.command("01");
        // Two entries: the choice of entries, then a separator and two fields each.
        type(accounts, 5, "1002");
        type(accounts, 6, "other");
        ((ChoiceGroup) accounts.get(0)).setSelectedIndex(1, true);
        Phone.command("K0");
        assertEquals("1002", Prefs.getString(Prefs.keys[2]));
        assertEquals("other", Prefs.getString(Prefs.keys[3]));
        // Selecting the second entry in item 0 makes its UIN the value of pref 254.
        assertEquals("1002", Prefs.getString(254));
        Phone.key(Phone.SOFT_RIGHT);
        accounts = page("l3");
        Phone.command("P1");
        // P1 with row 0 removes the first entry and returns to the same form.
        Phone.select(0);
        assertSame(accounts, Phone.current());
        Phone.command("K0");
        // After the removal, the remaining entry is stored in the first slot and the third slot is
        // emptied.
        assertEquals("1002", Prefs.getString(Prefs.keys[0]));
        assertEquals("", Prefs.getString(Prefs.keys[2]));
        assertEquals(0, Prefs.getInt(86));
    }

    @Test
    public void colourPickerStoresAndBackLeaves() {
        mainMenu("k3");
        choose("b0");
        choose("c0");
        Form picker = (Form) Phone.current();
        // Integer.toHexString drops leading zeros and uses lower case, so the field must show
        // exactly that form.
        assertEquals(Integer.toHexString(Prefs.getInt(114)), ((TextField) picker.get(0)).getString());
        type(picker, 0, "123456");
        Phone.command("c2");
        assertEquals(0x123456, Prefs.getInt(114));
        // Applying returns to the colour menu, whose first item is c0 again.
        assertEquals("c0", ((MenuItem) screen().items.elementAt(0)).label);
        choose("d0");
        type((Form) Phone.current(), 0, "zz");
        Phone.command("c2");
        // "zz" is not hex, so after c2 the current screen is still a Commands and nothing is
        // stored.
        assertTrue(Phone.current() instanceof Commands);
        Phone.command("J0");
        assertSame(ImageBank.getScreen(), screen());
        // The failed entry leaves pref 116 at 0xA0C0E0.
        assertEquals(0xA0C0E0, Prefs.getInt(116));
    }

    /** Sets the hotkey of the category row (0 '0', 3 '#') to the option at index. */
    static void setHotkey(int row, int option) {
        mainMenu("k3");
        choose("q3");
        // Row is the category. Its option list then opens, and the option is selected in it
        // directly.
        Phone.select(row);
        ((javax.microedition.lcdui.List) Phone.current()).setSelectedIndex(option, true);
        // Two K0 commands: one confirms the option list, the other the hotkey page.
        Phone.command("K0");
        Phone.command("K0");
    }

    @Test
    public void hotkeyRunsItsAction() {
        // Option 5 is the settings (code 5).
        setHotkey(3, 5);
        // Pref 82 keeps the option of row 3, the '#' row. Option 5 stores 5.
        assertEquals(5, Prefs.getInt(82));
        Phone.key(Phone.SOFT_RIGHT);
        // A short '#' runs the settings action, which shows display mode 2 with the settings menu
        // open.
        Phone.key('#');
        assertEquals(2, MIP.displayMode);
        assertEquals(1, screen().getMenuMode());
        Phone.key(Phone.SOFT_RIGHT);
        // Option 7 (code 7) acts only when the key is held: the key lock.
        setHotkey(0, 7);
        Phone.key(Phone.SOFT_RIGHT);
        // A short press of '0' does nothing for this action. Only a 1200 ms hold starts the lock.
        Phone.key('0');
        assertFalse(StatusCanvas.isRunning());
        Phone.hold('0', 1200);
        assertTrue(StatusCanvas.isRunning());
        // The long '#' unlocks, so the next test does not start locked.
        Phone.hold('#', 1200);
    }

    static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number, so this counts the timer
            // threads now alive.
            if (thread.getName().startsWith("Timer-")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void keyLockUnlocksOnLongHash() {
        // Action 15 starts the key lock without going through a menu.
        MainScreen.handleAction(15);
        assertTrue(StatusCanvas.isRunning());
        assertTrue(Phone.current() instanceof StatusCanvas);
        Phone.key('5');
        assertTrue(StatusCanvas.showHint);
        // Each paint with the hint replaces its timer, so repaints leave no timer threads behind.
        int timers = timerThreads();
        for (int i = 0; i < 3; i++) {
            StatusCanvas.refresh();
            Phone.current();
        }
        // Gives ended timers up to a second (10 × 100 ms) to disappear from the thread list.
        for (int i = 0; i < 10 && timerThreads() > timers; i++) {
            Phone.pause(100);
        }
        assertEquals(timers, timerThreads());
        // A short '#' leaves the lock running. Only the long hold below ends it.
        Phone.key('#');
        assertTrue(StatusCanvas.isRunning());
        Phone.hold('#', 1200);
        assertFalse(StatusCanvas.isRunning());
        assertSame(ImageBank.getScreen(), screen());
    }

    @Test
    public void aboutShowsVersionAndGoesBack() {
        mainMenu("Y0");
        ChatView about = (ChatView) screen();
        assertEquals("Y0", about.getLabel());
        assertTrue(about.getText(0, true).indexOf("k1: 1.0") >= 0);
        // The left soft key leaves the About view for the list.
        Phone.key(Phone.SOFT_LEFT);
        assertSame(ImageBank.getScreen(), screen());
    }

    @Test
    public void fileBrowserGoesIntoAndUpFolders() throws Exception {
        // Makes a second root "e" holding a folder with a 3000-byte file, next to the existing
        // root "c".
        new File(Phone.FILES, "e/docs").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(Phone.FILES, "e/docs/notes.txt"));
        out.write(new byte[3000]);
        out.close();
        mainMenu("F4");
        FileList list = (FileList) screen();
        assertEquals("c/", list.getSelected().name);
        assertTrue(list.getLabel().startsWith("E4: "));
        Phone.key(Phone.DOWN);
        // Opening "e/" lists its contents with "../" first, and the label of that row is "/".
        Phone.key(Phone.FIRE);
        assertEquals("../", list.getSelected().name);
        assertEquals("/", list.getLabel());
        Phone.key(Phone.DOWN);
        // With a folder row focused, the label is that folder's path.
        assertEquals("/e/docs/", list.getLabel());
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);
        assertEquals("notes.txt", list.getSelected().name);
        // A file row's label is its extension in upper case, then the size text.
        assertEquals("TXT, 2y2", list.getLabel());
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals("../", list.getSelected().name);
        // "../" from /e/docs/ returns to /e/, and "../" from there returns to the roots list with
        // "c/" first.
        Phone.key(Phone.FIRE);
        assertEquals("c/", list.getSelected().name);
        Phone.key(Phone.SOFT_RIGHT);
        assertSame(ImageBank.getScreen(), screen());
        // A phone without roots shows an empty list.
        new File(Phone.FILES, "c").renameTo(new File(Phone.HOME, "c"));
        new File(Phone.FILES, "e").renameTo(new File(Phone.HOME, "e"));
        try {
            mainMenu("F4");
            // With no roots, the same FileList object is shown again, now empty.
            assertSame(list, screen());
        } finally {
            new File(Phone.HOME, "c").renameTo(new File(Phone.FILES, "c"));
            new File(Phone.HOME, "e").renameTo(new File(Phone.FILES, "e"));
        }
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void timePageSetsTheClock() {
        Form time = page("B4");
        ((ChoiceGroup) time.get(0)).setSelectedIndex(12 + 3, true);
        ((ChoiceGroup) time.get(1)).setSelectedIndex(7, true);
        Phone.command("K0");
        assertEquals(3, Prefs.getInt(87));
        // Choosing index 7 in item 1 makes the clock begin "07:".
        assertTrue(Formatter.formatClock(false, false).startsWith("07:"));
        Phone.key(Phone.SOFT_RIGHT);
    }

    @Test
    public void chatViewWrapsWordsAndKeepsRows() {
        ChatView view = new ChatView(null);
        // A width of 60 forces the ten words onto more than two lines. getText puts a newline at
        // each wrap, so turning them back into spaces restores the text.
        view.layout("one two three four five six seven eight nine ten", 0, 0, -1, 60);
        assertTrue(view.getLineCount() > 2);
        assertEquals("one two three four five six seven eight nine ten", view.getText(0, true).replace('\n', ' '));
        view.clear();
        view.addText("a\n\nb", 0, 0, -1).addText("c", 0, 1, -1).newLine(-1);
        assertEquals(3, view.getLineCount());
        // "c" joins the line that "b" is on, and newLine then ends it: three lines "a", "" and
        // "bc".
        assertEquals("a\n\nbc", view.getText(0, true));
    }
}
