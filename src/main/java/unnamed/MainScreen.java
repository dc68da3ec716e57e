/*
 * MainScreen builds the app's menus and small input forms and turns the user's choices into
 * actions. populateMenu fills one shared items vector for a given menu id and hands it to a
 * ListScreen. handleAction records the chosen action in the static state and dispatches it.
 * commandAction then reads state to decide what a later form or value-picker command means. The
 * constructor must run first, because it sets instance and items, which populateMenu and
 * showInputForm rely on. currentRecord (set by menu 1) and groupIds (set by actions 42 and 43)
 * must also be set before the actions and list commands that read them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.midlet.MIDletStateChangeException;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;

import mip.MIP;

/**
 * Every member except saveCommand is static, so the single MainScreen created by the constructor
 * is stored in instance and used as the command listener for the dialogs and the value picker.
 */
public final class MainScreen implements CommandListener {

    /**
     * Created once in the static initializer and shared by every form that showInputForm builds.
     * commandAction recognises these commands by reference equality.
     */
    private static Command cancelCommand;
    private static Command doneCommand;
    public static TextField nameField;

    public static Form form;
    public static TextField descriptionField;
    /**
     * Holds the last action code passed to handleAction. commandAction reads it later to choose
     * between add and rename (42) and to pick the preference slot after Apply (60 to 69).
     */
    public static int state;
    /**
     * Set only by populateMenu case 1 and read by most contact actions in handleAction. It stays
     * null until that menu has been shown.
     */
    public static Contact currentRecord;
    private Command saveCommand;
    private static MainScreen instance;
    /**
     * One vector is reused for every menu. populateMenu clears it and assigns it to the target
     * screen, so any screen filled earlier holds the same, now refilled, vector.
     */
    private static Vector items;
    private static int savedDspMode = 1;
    private static int[] groupIds;
    /**
     * Both are replaced on each showInputForm call. Actions 51 and 52 redisplay whichever
     * dialogForm was built last.
     */
    private static TextField dialogField;
    private static Form dialogForm;

    // Display mode save and restore
    public static void saveDsp() {
        // Copies MIP.displayMode into savedDspMode so that restoreDsp can put it back later.
        // Action 24 saves the mode before showing the about screen, and several contact actions
        // restore it when they finish. The getCurrent() result is discarded.
        System.out.println("saving dsp! " + MIP.displayMode);
        MIP.display.getCurrent();
        savedDspMode = MIP.displayMode;
    }

    public static void restoreDsp() {
        System.out.println("restoring dsp! " + savedDspMode);
        MIP.displayMode = savedDspMode;
    }

    static {
        // Runs once when the class loads. The labels come from the Strings table under keys O0 and
        // J0.
        doneCommand = new Command(Strings.get("O0"), 4, 1);
        cancelCommand = new Command(Strings.get("J0"), 2, 1);
    }

    // Main command handler
    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == saveCommand) {
            // Both fields are stored and saved before Applier is touched, so the text persists
            // even if sendStatus fails.
            Prefs.setString(39, nameField.getString());
            Prefs.setString(7, descriptionField.getString());
            Prefs.save();
            // The status is sent only while Applier reports a connection. A fatal AppException
            // returns early, which leaves the form on screen. A non-fatal one is logged, and the
            // icon refresh below still runs.
            if (Applier.isConnected()) {
                try {
                    Applier.sendStatus(Prefs.getInt(94));
                } catch (AppException ae) {
                    AppException.log(ae);
                    if (ae.isFatal()) {
                        return;
                    }
                }
            }

            // The base icon is chosen by the flag index derived from preference 192. Menu 6 is
            // then rebuilt so its entries show the values just saved.
            ImageBank.getScreen().setIcons(MIP.resources.baseIcons.getImage(
                    MainController.findFlagIndex(Prefs.getInt(192))),
                    Icons.load());
            populateMenu(6, ImageBank.getScreen());
            return;
        }

        if (cmd == doneCommand || cmd == cancelCommand) {
            // The input form: done adds a group of that name (41) or renames the group chosen
            // from the list of action 42.
            ImageBank.showMain();
            // showMain() has already run for both commands, so cancel only returns to the main
            // screen.
            if (cmd == doneCommand) {
                Account[] groups = ImageBank.getAccounts();
                // id ends up one more than the largest existing account id. For example, ids 3 and
                // 7 give 8, and an empty account list gives 1. This id is used only when state is
                // not 42.
                int id = 1;
                for (int i = 0; i < groups.length; i++) {
                    id = Math.max(id, groups[i].id + 1);
                }
                // For a rename, the id comes from the selected row through groupIds. The second
                // SendTask argument is 1 for a rename and 0 for a new entry.
                Applier.sendShown(new SendTask(new Account(state == 42 ? groupIds[MainController.getSelectedIndex()] : id, dialogField.getString()), state == 42 ? 1 : 0));
            }
            return;
        }

        if (MainController.findCommandCode(cmd, 2) == 1) {
            // groupIds maps the selected row of a list built by buildContactList (actions 42
            // and 43) to a group id. It is null until one of those lists has been built.
            Contact contact = ImageBank.getAccount(groupIds[MainController.getSelectedIndex()]);
            // Opens the input form prefilled with field 1 of the selected account. If the list
            // came from action 42, state is still 42, so pressing done renames that account.
            showInputForm("N3", "m2", contact.getField(1), 0);
            return;
        }

        // Sends task code 2 for the selected entry. On any AppException it logs and returns
        // without showing progress. Otherwise the task's status is shown under key Q4.
        if (MainController.findCommandCode(cmd, 3) == 1) {
            Contact contact = ImageBank.getAccount(groupIds[MainController.getSelectedIndex()]);
            SendTask req = new SendTask(contact, 2);

            try {
                Applier.send(req);
            } catch (AppException ae) {
                AppException.log(ae);
                return;
            }
            StatusCanvas.showTask("Q4", req, false);
            return;
        }

        // Apply comes from the value picker that actions 60 to 69 open. Each state maps to one
        // preference slot: 60 goes to 114, and 61 to 69 go to 116 to 124. Any other state writes
        // nothing, but the code still reloads, saves and reopens menu 4.
        if (Commands.isApply(cmd)) {
            switch (state) {
                case 60:
                    Prefs.setInt(114, MIP.valuePicker.value);
                    break;
                case 61:
                    Prefs.setInt(116, MIP.valuePicker.value);
                    break;
                case 62:
                    Prefs.setInt(117, MIP.valuePicker.value);
                    break;
                case 63:
                    Prefs.setInt(118, MIP.valuePicker.value);
                    break;
                case 64:
                    Prefs.setInt(119, MIP.valuePicker.value);
                    break;
                case 65:
                    Prefs.setInt(120, MIP.valuePicker.value);
                    break;
                case 66:
                    Prefs.setInt(121, MIP.valuePicker.value);
                    break;
                case 67:
                    Prefs.setInt(122, MIP.valuePicker.value);
                    break;
                case 68:
                    Prefs.setInt(123, MIP.valuePicker.value);
                    break;
                case 69:
                    Prefs.setInt(124, MIP.valuePicker.value);
            }

            MainController.reloadAll();
            Prefs.save();
            populateMenu(4, ImageBank.getScreen());
            return;
        }

        // For command group 1, code 3 goes straight to shutdown and code 4 returns to the main
        // screen. For group 15, code 3 is ignored and code 4 reopens the main menu.
        if (MainController.findCommandCode(cmd, 1) == 3) {
            confirmExit(true);
            return;
        }

        if (MainController.findCommandCode(cmd, 1) == 4) {
            ImageBank.showMain();
            return;
        }

        if (MainController.findCommandCode(cmd, 15) == 3) {
            return;
        }

        if (MainController.findCommandCode(cmd, 15) == 4) {
            populateMenu(0, ImageBank.getScreen());
            return;
        }
    }

    /**
     * Each call replaces the static instance, items and form fields. The name field accepts up to
     * 100 characters and the description up to 500.
     */
    public MainScreen() {
        instance = this;
        items = new Vector();
        saveCommand = new Command(Strings.get("K0"), 4, 1);
        form = new Form(
                "Xtraz"
        );
        nameField = new TextField(
                Strings.get("p0"),
                "", 100, 0
        );
        descriptionField = new TextField(
                Strings.get("a0"),
                "", 500, 0
        );
        form.append(nameField);
        form.append(descriptionField);
        form.addCommand(saveCommand);
        form.setCommandListener(this);
    }

    /**
     * With false, it builds a prompt from key o2 and adds o0 only when ImageBank holds entries.
     * With true, it stops Applier, shuts down ImageBank, waits 400 ms and destroys the MIDlet.
     * Exceptions from the shutdown, the wait and destroyApp are swallowed, so each later step
     * still runs.
     */
    private static void confirmExit(boolean confirm) {
        if (!confirm) {
            String msg = Strings.get("o2") + "\n";

            if (ImageBank.getCount() > 0) {
                msg = msg + Strings.get("o0");
            }
            MainController.showForm(Strings.get("d1"),
                    msg, 1, instance, 1);
        } else {
            Applier.stop();
            try {
                ImageBank.shutdown();
                Thread.sleep(400L);
            } catch (Exception e) {
            }
            try {
                MIP.instance.destroyApp(true);
            } catch (MIDletStateChangeException e) {
            }
        }
    }

    /**
     * The second MenuItem argument matches the action codes that handleAction dispatches. For
     * example, 25 reaches confirmExit(false) and 60 to 69 open the value picker. A menu id with no
     * case leaves items empty, yet the empty screen is still shown.
     */
    public static void populateMenu(int menuId, ListScreen screen) {
        items.removeAllElements();
        switch (menuId) {
            case 0:
                {
                    // When disconnected, the menu offers action 13, which starts the connection.
                    // When connected, it offers actions 15 and 14, the second of which stops
                    // Applier.
                    if (!Applier.isConnected()) {
                        items.addElement(new MenuItem("u1", 13, 16, 0));
                    } else {
                        items.addElement(new MenuItem("E2", 15, 0, 0));
                        items.addElement(new MenuItem("R1", 14, 17, 0));
                    }
                    items.addElement(new MenuItem("u0", 47, MainController.findFlagIndex(Prefs.getInt(192)), 1));
                    items.addElement(new MenuItem("g1", 48, Prefs.getInt(94), 4));

                    // Actions 19 and 20 appear only while connected.
                    if (Applier.isConnected()) {
                        items.addElement(new MenuItem("R2", 19, 30, 0));
                        items.addElement(new MenuItem("05", 20, 31, 0));
                    }

                    items.addElement(new MenuItem("k3", 21, 3, 0));
                    items.addElement(new MenuItem("F4", 23, 22, 0));
                    items.addElement(new MenuItem("_3", 73, 25, 0));
                    items.addElement(new MenuItem("Y0", 24, 4, 0));
                    items.addElement(new MenuItem("X1", 25, 26, 0));
                    MIP.setScreen(0);
                    break;
                }
            case 1:
                {
                    // The looked-up contact becomes currentRecord for every action chosen from
                    // this menu. A null result throws at hasFlag before any entry is added.
                    Contact c = ImageBank.findContact(MIP.selectedContactId);
                    currentRecord = c;

                    items.addElement(new MenuItem("Y3", 0, 14, 1));

                    if (c.hasFlag(8)) {
                        items.addElement(new MenuItem("61", 71, 28, 0));
                    }

                    if (c.hasFlag(2)) {
                        items.addElement(new MenuItem("O3", 4, 16, 1));
                    }

                    if (c.hasOption(4)) {
                        items.addElement(new MenuItem("k2", 72, 16, 1));
                    }

                    // Actions 36, 34, 37 and 38 are listed only when MIP.displayMode is not 1.
                    if (MIP.displayMode != 1) {
                        items.addElement(new MenuItem("x1", 36, 39, 0));
                        items.addElement(new MenuItem("w1", 34, 38, 0));
                    }

                    // A value of -1 in field 197 leaves this entry out. Any other value is passed
                    // to the entry as its third argument.
                    if (c.getInt(197) != -1) {
                        items.addElement(new MenuItem("P3", 6, c.getInt(197), 2));
                    }

                    if (MainController.getLogText() != null) {
                        items.addElement(new MenuItem("95", 49, 18, 0));
                    }

                    items.addElement(new MenuItem("y0", 50, 35, 0));
                    items.addElement(new MenuItem("u2", 1, 9, 0));
                    items.addElement(new MenuItem("15", 7, 33, 0));
                    if (MIP.displayMode != 1) {
                        items.addElement(new MenuItem("O", 37, 37, 0));
                    }
                    items.addElement(new MenuItem("X", 12, 7, 0));
                    items.addElement(new MenuItem("M3", 11, 11, 0));
                    items.addElement(new MenuItem("H3", 9, 34, 0));
                    items.addElement(new MenuItem("I3", 10, 40, 0));
                    items.addElement(new MenuItem("H1", 8, 10, 0));
                    if (MIP.displayMode != 1) {
                        items.addElement(new MenuItem("J1", 38, 36, 0));
                    }
                    MIP.setScreen(16);
                    break;
                }
            case 2:
                {
                    items.addElement(new MenuItem("l3", 26, 12, 0));
                    items.addElement(new MenuItem("r3", 27, 13, 0));
                    // Entry 54 is listed only when preference 83 equals 2.
                    if (Prefs.getInt(83) == 2) {
                        items.addElement(new MenuItem("D", 54, 19, 0));
                    }

                    items.addElement(new MenuItem("p3", 28, 14, 0));
                    items.addElement(new MenuItem("q3", 29, 20, 0));
                    items.addElement(new MenuItem("t3", 46, 15, 0));
                    items.addElement(new MenuItem("n3", 30, 23, 0));
                    items.addElement(new MenuItem("B4", 32, 24, 0));
                    items.addElement(new MenuItem("m3", 31, 9, 0));
                    items.addElement(new MenuItem("b0", 33, 29, 0));
                    items.addElement(new MenuItem("m0", 53, 32, 0));
                    MIP.setScreen(2);
                    break;
                }
            case 3:
                {
                    // Cases 3 and 4 do not call MIP.setScreen, so the current screen id is kept.
                    items.addElement(new MenuItem("N0", 40, 2, 0));
                    items.addElement(new MenuItem("51", 41, 28, 0));
                    break;
                }
            case 4:
                {
                    // Actions 60 to 69 each open the value picker for one preference, and Apply
                    // stores the result through the state switch in commandAction.
                    items.addElement(new MenuItem("c0", 60, 29, 0));
                    items.addElement(new MenuItem("d0", 61, 29, 0));
                    items.addElement(new MenuItem("e0", 62, 29, 0));
                    items.addElement(new MenuItem("f0", 63, 29, 0));
                    items.addElement(new MenuItem("g0", 64, 29, 0));
                    items.addElement(new MenuItem("h0", 65, 29, 0));
                    items.addElement(new MenuItem("i0", 66, 29, 0));
                    items.addElement(new MenuItem("j0", 67, 29, 0));
                    items.addElement(new MenuItem("k0", 68, 29, 0));
                    items.addElement(new MenuItem("l0", 69, 29, 0));
                    break;
                }
            case 6:
                {
                    MIP.setScreen(13);
                    items.addElement(new MenuItem("24", 16, MainController.findFlagIndex(Prefs.getInt(192)), 1));
                    // A stored -1 in preference 95 is shown as 0. Preference 115 is shown one
                    // lower, so 1 becomes 0.
                    int xStatus = Prefs.getInt(95);
                    items.addElement(new MenuItem("34", 17, xStatus == -1 ? 0 : xStatus, 2));
                    items.addElement(new MenuItem("44", 18, Prefs.getInt(115) - 1, 3));
                    break;
                }
            case 7:
                items.addElement(new MenuItem("w1", 74, 38, 0));
                items.addElement(new MenuItem("y1", 75, 38, 0));
                // The Edit entry appears only in display mode 17, when preference 254 equals the
                // screen's label.
                if (MIP.displayMode == 17 && Prefs.getString(254).equals(screen.getLabel())) {
                    items.addElement(new MenuItem("Edit", 76, 38, 0));
                }
                break;
        }

        // Selection is reset through the static ListScreen.selectedIndex, so it applies to
        // whichever list screen is shown next.
        screen.items = items;
        screen.setMenuMode(1);
        ListScreen.selectedIndex = 0;
        screen.updateMenuLayout();
        screen.showAgain(MIP.display);
    }

    public static void flushState() {
        MainController.redisplay();
    }

    // Dispatches a menu action
    public static void handleAction(int action) {
        // state is stored before the switch. Codes with no case, or with an empty case such as 3
        // and 5, still overwrite it, and commandAction reads it later.
        state = action;
        switch (action) {
            case 17:
                MIP.setScreen(5);
                MIP.statusMenu.open(1);
                return;
            case 1:
                // The active list screen is recorded as the target before the screen id changes to
                // 17 and the chat opens with fields 0 and 1.
                MainController.setTarget(ListScreen.getActiveScreen());
                MIP.setScreen(17);
                MainController.openChat(currentRecord.getField(0), currentRecord.getField(1));
                return;
            case 7:
                currentRecord.refresh();
                return;
            case 4:
                MainController.showPrompt(10002, currentRecord, "e1", "x3");
                return;
            case 8:
                MainController.setTarget(ListScreen.getActiveScreen());
                MIP.setScreen(18);
                MainController.showContactInfo(currentRecord);
                return;
            case 0:
                MainController.showEditBox(currentRecord, null);
                return;
            case 9:
                // Cases 9 and 10 ask for confirmation with currentRecord as the listener object,
                // passing codes 1 and 2. The prompt text ends with field 1 of the record.
                MainController.showForm(new StringBuffer().append(Strings.get("H3")).append("?").toString(), new StringBuffer().append(Strings.get("H3")).append(" ").append(currentRecord.getField(1)).append("?").toString(), 2, currentRecord, 1);
                return;
            case 10:
                MainController.showForm(new StringBuffer().append(Strings.get("I3")).append("?").toString(), new StringBuffer().append(Strings.get("J3")).append(currentRecord.getField(1)).append("?").toString(), 2, currentRecord, 2);
                return;
            case 5:
                break;
            case 16:
                MIP.setScreen(4);
                MIP.statusMenu.open(0);
                return;
            case 18:
                MIP.setScreen(6);
                MIP.statusMenu.open(3);
                return;
            case 15:
                MIP.setScreen(12);
                StatusCanvas.start();
                return;
            case 14:
                // Applier is stopped and ImageBank disposed, then the code pauses 500 ms and
                // rebuilds menu 0. Because Applier is no longer connected, menu 0 then shows the
                // start entry. An interrupted sleep is ignored.
                Applier.stop();
                Thread.yield();
                ImageBank.dispose();
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                populateMenu(0, ImageBank.getScreen());
                return;
            case 13:
                // Applier.mode is copied from preference 91 before the bank reload and
                // Applier.start().
                Applier.mode = Prefs.getInt(91);
                ImageBank.reload(false);
                Applier.start();
                return;
            case 12:
                MIP.setScreen(8);
                Composer.open(currentRecord.getField(0), currentRecord.getField(1));
                return;
            case 37:
                ContactStore.quote(currentRecord.getField(0), currentRecord.getField(1));
                restoreDsp();
                return;
            case 36:
                MainController.setLogText(ContactStore.lookup(currentRecord.getField(0)));
                restoreDsp();
                return;
            case 38:
                MainController.showList("J1", MainController.headerKeys, currentRecord, 3, true);
                return;
            case 34:
                ContactStore.copyMessage(currentRecord.getField(0), currentRecord.getField(1));
                restoreDsp();
                return;
            case 19:
                populateMenu(3, ImageBank.getScreen());
                return;
            case 21:
                MIP.setScreen(2);
                // Preferences are reset before menu 2 is rebuilt, so its entry for action 54
                // reflects the reset value of preference 83.
                Prefs.reset();
                populateMenu(2, ImageBank.getScreen());
                return;
            case 3:
                break;
            case 6:
                try {
                    String dest = currentRecord.getField(0);

                    // The sender id in the query comes from preference 254. The inner parts are
                    // passed through Formatter.encode before being joined into the outer text.
                    String query = "<N><QUERY>" + Formatter.encode("<Q><PluginID>srvMng</PluginID></Q>") + "</QUERY><NOTIFY>" + Formatter.encode("<srv><id>cAwaySrv</id><req><id>AwayStat</id><trans>1") + Formatter.encode("</trans><senderId>" + Prefs.getString(254) + "</senderId></req></srv>") + "</NOTIFY></N>";
                    int trans = Formatter.nextId();
                    long now = System.currentTimeMillis();
                    // The array size follows from the query length. For example, a 9-character
                    // dest and a 300-character query give a bodyLength of 392 and an array of 11 +
                    // 9 + 95 + 392 + 4 = 511 bytes.
                    int bodyLength = 92 + query.length();

                    byte[] data = new byte[11 + dest.length() + 95 + bodyLength + 4];
                    Formatter.writeLong(data, 0, now, false);
                    Formatter.writeLong(data, 4, 0L, false);
                    Formatter.writeShort(data, 8, 2);
                    // The length of dest is written as one byte, and dest is copied right after
                    // it, starting at index 11.
                    Formatter.writeByte(data, 10, dest.length());
                    System.arraycopy(Formatter.toBytes(dest), 0, data, 11, dest.length());
                    int offset = 11 + dest.length();
                    Formatter.writeShort(data, offset, 5);
                    offset += 2;
                    // This field is bodyLength + 91, so a bodyLength of 392 writes 483. The later
                    // field at the second bodyLength write is bodyLength + 51.
                    Formatter.writeShort(data, offset, bodyLength + 55 + 36);
                    offset += 2;
                    Formatter.writeShort(data, offset, 0);
                    offset += 2;
                    Formatter.writeLong(data, offset, now, false);
                    offset += 4;
                    Formatter.writeLong(data, offset, 0L, false);
                    offset += 4;
                    Formatter.writeInt32(data, offset, 155587401L);
                    Formatter.writeInt32(data, offset + 4, 1283396049L);
                    Formatter.writeInt32(data, offset + 8, -2111683515L);
                    Formatter.writeInt32(data, offset + 12, 1398013952L);
                    offset += 16;
                    Formatter.writeInt32(data, offset, 655362L);
                    offset += 4;
                    Formatter.writeInt32(data, offset, 0L);
                    offset += 2;
                    Formatter.writeInt32(data, offset, 983040L);
                    offset += 4;
                    Formatter.writeShort(data, offset, 10001);
                    offset += 2;
                    Formatter.writeShort(data, offset, bodyLength + 51);
                    offset += 2;
                    Formatter.writeWord(data, offset, 27, false);
                    offset += 2;
                    Formatter.writeByte(data, offset, 8);
                    offset += 1;
                    Formatter.writeInt32(data, offset, 0L);
                    Formatter.writeInt32(data, offset + 4, 0L);
                    Formatter.writeInt32(data, offset + 8, 0L);
                    Formatter.writeInt32(data, offset + 12, 0L);
                    offset += 16;
                    Formatter.writeInt32(data, offset, 3L);
                    offset += 4;
                    Formatter.writeInt32(data, offset, 0L);
                    offset += 4;
                    // The same trans value from Formatter.nextId() is written twice. Both slots have
                    // to carry one id for this request.
                    Formatter.writeWord(data, offset, trans, false);
                    offset += 2;
                    Formatter.writeWord(data, offset, 14, false);
                    offset += 2;
                    Formatter.writeWord(data, offset, trans, false);
                    offset += 2;
                    Formatter.writeInt32(data, offset, 0L);
                    offset += 4;
                    Formatter.writeInt32(data, offset, 0L);
                    offset += 4;
                    Formatter.writeInt32(data, offset, 0L);
                    offset += 4;
                    Formatter.writeByte(data, offset, 26);
                    offset += 1;
                    Formatter.writeByte(data, offset, 0);
                    offset += 1;
                    Formatter.writeWord(data, offset, 0, false);
                    offset += 2;
                    Formatter.writeShort(data, offset, 256);
                    offset += 2;
                    // appendHeader and appendExtension each return the offset that follows what
                    // they wrote, which chains the two calls.
                    offset = PacketBlocks.appendExtension(data, PacketBlocks.appendHeader(data, offset));
                    // Two length fields precede the query bytes: the query length plus 4, then the
                    // query length itself.
                    Formatter.writeWord(data, offset, query.length() + 4, false);
                    offset += 4;
                    Formatter.writeWord(data, offset, query.length(), false);
                    offset += 4;
                    System.arraycopy(Formatter.toBytes(query), 0, data, offset, query.length());
                    Formatter.writeInt32(data, offset + query.length(), 196608L);
                    // The packet is queued on Applier.queue rather than sent here. Any exception
                    // in this case returns quietly, without calling restoreDsp.
                    Packet packet = new Packet(4, 6, 0L, new byte[0], data);
                    Applier.queue.enqueue(packet);
                    restoreDsp();
                    return;
                } catch (Exception e) {
                    return;
                }
            case 23:
                MIP.setScreen(3);

                FileBrowser.open();
                return;
            case 40:
                {
                    ChatForm wnd = new ChatForm(false);
                    wnd.getMenu().show(2);
                    return;
                }
            case 41:
                // state is now 41, so pressing done on this empty form adds an account with the
                // next free id.
                showInputForm("51", "m2", null, 0);
                return;
            case 54:
                Prefs.screen.showPage(8);
                return;
            case 73:
                MIP.setMinimized(true);
                return;
            case 52:
                // This shows whichever dialogForm showInputForm built last. Before the first call
                // it is null.
                MIP.display.setCurrent(dialogForm);
                return;
            case 30:
                Prefs.screen.showPage(4);
                return;
            case 31:
                Prefs.screen.showPage(7);
                return;
            case 32:
                Prefs.screen.showPage(6);
                return;
            case 46:
                Prefs.screen.showPage(5);
                return;
            case 33:
                populateMenu(4, ImageBank.getScreen());
                return;
            case 29:
                Prefs.screen.showPage(3);
                return;
            case 26:
                Prefs.screen.showPage(0);
                return;
            case 27:
                Prefs.screen.showPage(1);
                return;
            case 28:
                Prefs.screen.showPage(2);
                return;
            case 25:
                confirmExit(false);
                return;
            case 24:
                saveDsp();
                MIP.setScreen(3);
                MIP.display.getCurrent();
                MainController.showAbout();
                return;
            case 49:
                MainController.showEditBox(currentRecord, MainController.getLogText());
                return;
            case 50:
                MainController.setLogText(currentRecord.getField(0));
                restoreDsp();
                return;
            case 47:
                MIP.setScreen(13);
                populateMenu(6, ImageBank.getScreen());
                return;
            case 48:
                MIP.setScreen(14);
                MIP.statusMenu.open(2);
                return;
            case 44:
                MIP.setScreen(1);
                ImageBank.showMain();
                return;
            case 43:
                groupIds = MainController.buildContactList("I1", 3, instance, 2, -1);
                return;
            case 42:
                groupIds = MainController.buildContactList("N3", 2, instance, 1, -1);
                return;
            case 51:
                MIP.display.setCurrent(dialogForm);
                return;
            case 60:
                // The picker opens on the current value of the matching preference, with instance
                // as its listener. Its Apply command returns to commandAction, which saves the
                // value according to state.
                MIP.valuePicker.show(MIP.display.getCurrent(), instance, Prefs.getInt(114));
                return;
            case 61:
                MIP.valuePicker.show(MIP.display.getCurrent(), instance, Prefs.getInt(116));
                return;
            case 62:
                MIP.valuePicker.show(MIP.display.getCurrent(), instance, Prefs.getInt(117));
                return;
            case 63:
                MIP.valuePicker.show(MIP.display.getCurrent(), instance, Prefs.getInt(118));
                return;
            case 64:
                MIP.valuePicker.show(MIP.display.getCurrent(), instance, Prefs.getInt(119));
                return;
            case 65:
                MIP.valuePicker.show(MIP.display.getCurrent(), instance, Prefs.getInt(120));
                return;
            case 66:
                MIP.valuePicker.show(MIP.display.getCurrent(), instance, Prefs.getInt(121));
                return;
            case 67:
                MIP.valuePicker.show(MIP.display.getCurrent(), instance, Prefs.getInt(122));
                return;
            case 68:
                MIP.valuePicker.show(MIP.display.getCurrent(), instance, Prefs.getInt(123));
                return;
            case 69:
                MIP.valuePicker.show(MIP.display.getCurrent(), instance, Prefs.getInt(124));
                return;
            case 71:
                {
                    ChatForm wnd = new ChatForm(true);
                    // Only the first of the ten slots is filled, with field 0 of the current
                    // record. A logged AppException does not stop the status display below.
                    String[] ids = new String[10];
                    ids[0] = currentRecord.getField(0);
                    ChatTask task = new ChatTask(wnd, ids);
                    try {
                        Applier.send(task);
                    } catch (AppException ae) {
                        AppException.log(ae);
                    }
                    StatusCanvas.showTask("Q4", task, false);
                    return;
                }
            case 72:
                {
                    // Field 70 is decremented before the request is sent and stays decremented
                    // even if sending fails. A fatal error returns before showMain().
                    currentRecord.setInt(70, currentRecord.getInt(70) - 1);

                    RequestTask rqt = new RequestTask(4, currentRecord.getField(0),
                            true, "");

                    MessageSender s = new MessageSender(rqt);

                    try {
                        Applier.send(s);
                    } catch (AppException ae) {
                        AppException.log(ae);
                        if (ae.isFatal()) {
                            return;
                        }

                    }
                    ImageBank.showMain();
                    return;
                }
            case 74:
                {
                    // Command 74 runs only when the active screen is a ChatView, and that screen's
                    // menu mode is then set to 0.
                    if (ListScreen.getActiveScreen() instanceof ChatView) {
                        MainController.runCommand(74);
                        ListScreen.getActiveScreen().setMenuMode(0);
                    }
                    return;
                }
            case 75:
            // Actions 75 and 76 go straight to MainController.runCommand with their own code.
            case 76:
                MainController.runCommand(action);
                return;
        }

    }

    /**
     * Each call builds a new form whose field takes at most 16 characters and is prefilled with
     * defvalue. The shared done and cancel commands send the result back to commandAction through
     * instance.
     */
    private static void showInputForm(String prompt, String inviteKey, String defvalue, int flags) {
        dialogForm = new Form(Strings.get(prompt));
        dialogField = new TextField(Strings.get(inviteKey), defvalue, 16, 0);
        dialogForm.append(dialogField);
        dialogForm.addCommand(doneCommand);
        dialogForm.addCommand(cancelCommand);
        dialogForm.setCommandListener(instance);
        MIP.display.setCurrent(dialogForm);
    }
}
