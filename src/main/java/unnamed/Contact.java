package unnamed;

import java.util.Hashtable;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;

/**
 * A contact of the list: texts and numbers by field id (0 UIN, 1 nick). It answers the confirms
 * of its menu's actions 9 and 10.
 */
public class Contact implements CommandListener {
    private Hashtable fields = new Hashtable();

    public Contact(String uin, String nick) {
        fields.put(new Integer(0), uin);
        fields.put(new Integer(1), nick);
    }

    public String getField(int id) {
        Object value = fields.get(new Integer(id));
        return value instanceof String ? (String) value : null;
    }

    public int getInt(int id) {
        return (int) getValue(id);
    }

    public long getValue(int id) {
        Object value = fields.get(new Integer(id));
        return value instanceof Long ? ((Long) value).longValue() : id == 197 ? -1 : 0;
    }

    public void setField(int id, String text) {
        fields.put(new Integer(id), text);
    }

    public void setInt(int id, int value) {
        fields.put(new Integer(id), new Long(value));
    }

    /** Flags of the list entry: 2 awaits authorization, 8 is temporary. */
    public boolean hasFlag(int flag) {
        return (getInt(72) & flag) != 0;
    }

    /** 4: an authorization request of this contact waits. */
    public boolean hasOption(int option) {
        return option == 4 && getInt(70) > 0;
    }

    /** After the edit box: back to this contact's chat, or to the list without one. */
    public void update() {
        if (!ContactStore.reopen(this)) {
            ImageBank.showMain();
        }
    }

    /** Reads the contact list and the presence anew from the server. */
    public void refresh() {
        if (Applier.isConnected()) {
            ImageBank.dispose();
            Applier.queue.enqueue(new Packet(0x13, 4, 0, new byte[0], new byte[0]));
            Applier.queue.enqueue(new Packet(1, 2, 0, new byte[0], new byte[0]));
        }
    }

    /** Opens this contact's chat. */
    public void activate() {
        Composer.open(getField(0), getField(1));
    }

    /** The chat is on the screen: its messages are read. */
    public void markRead() {
        setInt(196, 0);
    }

    /**
     * The confirms of actions 9 (context 1) and 10 (context 2) go back to the list; their first
     * command (code 1) then asks for authorization or deletes the contact.
     */
    public void commandAction(Command c, Displayable d) {
        boolean authorize = MainController.findCommandCode(c, 1) == 1;
        boolean delete = MainController.findCommandCode(c, 2) == 1;
        ImageBank.showMain();
        if (authorize) {
            MainController.sendAuthRequest();
        } else if (delete) {
            MainController.deleteContact();
        }
    }
}
