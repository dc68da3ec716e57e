package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import mip.MIP;

/**
 * The contact list and its screen: the groups (Account) and contacts the server holds, a row each.
 * Focus on a contact makes it the one whose menu opens; keys go to the hotkeys. A contact's field
 * 192 is its status, 193 its group id, 196 its unread messages.
 */
public final class ImageBank extends ListScreen implements ScreenListener {
    /** The menu icons. */
    public static ImageStrip icons = new ImageStrip();
    public static ImageStrip sideIcons = new ImageStrip();
    public static Image activityIcon;
    private static ImageBank screen;
    private static Vector accounts = new Vector();
    private static Vector contacts = new Vector();
    private static Vector rows = new Vector();
    /** The place of the contacts that are on no group of the list, such as temporary ones. */
    private static Account others = new Account(-1, Strings.get("notinlist"));
    private static boolean changed;

    static {
        try {
            icons.load("/icons.png", 16, 16);
            sideIcons.load("/icons.png", 16, 16);
            activityIcon = icons.getImage(0);
        } catch (Exception e) {
        }
    }

    private ImageBank() {
        super(null);
        setListener(this);
    }

    /**
     * The list screen, in the colours of the prefs.
     */
    public static ImageBank getScreen() {
        if (screen == null) {
            screen = new ImageBank();
        }
        MainController.applyColors(screen);
        return screen;
    }

    /**
     * Shows the list with its soft-key labels, rebuilt first when the settings changed its layout.
     */
    public static void showMain() {
        MIP.setScreen(1);
        if (changed) {
            changed = false;
            reload(true);
        }
        ListScreen.setSoftKeyLabels("M0", "V2");
        getScreen().onItemChanged(screen);
        getScreen().show(MIP.display);
    }

    public static void markChanged(boolean layoutChanged) {
        changed = changed || layoutChanged;
    }

    /**
     * Rebuilds the rows: each group followed by its contacts, then, while there are any, the
     * contacts that are on no group of the list (group -1). toTop moves the focus to the first row.
     */
    public static void reload(boolean toTop) {
        rows.removeAllElements();
        for (int i = 0; i <= accounts.size(); i++) {
            Account account = i < accounts.size() ? (Account) accounts.elementAt(i) : others;
            Contact[] members = getContacts(account.id);
            if (i < accounts.size() || members.length > 0) {
                rows.addElement(account);
            }
            for (int j = 0; j < members.length; j++) {
                rows.addElement(members[j]);
            }
        }
        ImageBank list = getScreen();
        list.setFocusIndex(toTop ? 0 : list.getFocusIndex());
        list.onItemChanged(list);
        list.requestRepaint();
    }

    /**
     * Adds a group (an Account) or a contact, in the place of the group of that id or the contact
     * of that UIN if there is one; reload shows it.
     */
    public static void add(Contact contact) {
        Vector list = contact instanceof Account ? accounts : contacts;
        Contact old = contact instanceof Account ? getAccount(((Account) contact).id) : findContact(contact.getField(0));
        if (old == null) {
            list.addElement(contact);
        } else {
            list.setElementAt(contact, list.indexOf(old));
        }
    }

    /** Takes a group or a contact out; reload shows it. */
    public static void remove(Contact contact) {
        (contact instanceof Account ? accounts : contacts).removeElement(contact);
    }

    /** Empties the list. */
    public static void dispose() {
        accounts.removeAllElements();
        contacts.removeAllElements();
        reload(true);
    }

    public static void shutdown() {
        dispose();
    }

    public static Account[] getAccounts() {
        Account[] result = new Account[accounts.size()];
        accounts.copyInto(result);
        return result;
    }

    public static Contact[] getContacts(int accountId) {
        Vector members = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.getInt(193) == accountId) {
                members.addElement(contact);
            }
        }
        Contact[] result = new Contact[members.size()];
        members.copyInto(result);
        return result;
    }

    public static Contact findContact(String uin) {
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = (Contact) contacts.elementAt(i);
            if (contact.getField(0).equals(uin)) {
                return contact;
            }
        }
        return null;
    }

    /** The group with that id, as a record of the list. */
    public static Contact getAccount(int id) {
        for (int i = 0; i < accounts.size(); i++) {
            Account account = (Account) accounts.elementAt(i);
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    /** The unread messages of all contacts. */
    public static int getCount() {
        int count = 0;
        for (int i = 0; i < contacts.size(); i++) {
            count += ((Contact) contacts.elementAt(i)).getInt(196);
        }
        return count;
    }

    /**
     * The UIN of the open chat after (next) or before the focused contact's, or null without one.
     */
    public static String getLabel(boolean next) {
        int at = contacts.indexOf(findContact(MIP.selectedContactId));
        for (int i = 1; i < contacts.size(); i++) {
            String uin = ((Contact) contacts.elementAt((at + (next ? i : contacts.size() - i)) % contacts.size())).getField(0);
            if (ContactStore.lookup(uin) != null) {
                return uin;
            }
        }
        return null;
    }

    private Contact getFocused() {
        if (focusIndex < 0 || focusIndex >= rows.size() || rows.elementAt(focusIndex) instanceof Account) {
            return null;
        }
        return (Contact) rows.elementAt(focusIndex);
    }

    protected int getItemCount() {
        return rows.size();
    }

    protected void fillItem(int index, CellData data) {
        Object row = rows.elementAt(index);
        if (row instanceof Account) {
            data.text = ((Account) row).getName();
            data.fontStyle = Font.STYLE_BOLD;
        } else {
            Contact contact = (Contact) row;
            data.text = contact.getField(1);
            data.indent = 4;
            data.iconGroup = 1;
            data.iconIndex = MainController.findFlagIndex(contact.getInt(192));
            data.statusIndex = contact.getInt(197);
        }
        data.color = Prefs.getInt(123);
    }

    public void onItemChanged(ListScreen list) {
        Contact contact = getFocused();
        MIP.selectedContactId = contact == null ? null : contact.getField(0);
    }

    public void onSelect(ListScreen list) {
        Contact contact = getFocused();
        if (contact != null) {
            contact.activate();
        }
    }

    public void onKey(ListScreen list, int keyCode, int type) {
        if (getMenuMode() == 0) {
            MainController.handleEvent(getFocused(), keyCode, type);
        }
    }
}
