package unnamed;

import midlettocoreletlib.lcdui.ChoiceGroup;
import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;

import mip.MIP;

/**
 * The search of a user to add to the contact list (action 40): page 2 takes a UIN or a nick and
 * the group, page 1 lists the users found; the one chosen is added to that group. Made for a
 * temporary contact (action 71) it is not shown: the user found is added to the first group.
 */
public final class ChatForm extends Form implements CommandListener {
    private static Command okCommand = new Command(Strings.get("O0"), Command.OK, 1);
    private static Command backCommand = new Command(Strings.get("J0"), Command.BACK, 1);
    /** True while the search adds the first user found. */
    boolean adding;
    private int page;
    private Contact[] found;
    private TextField uinField = new TextField(Strings.get("I4"), "", 10, TextField.NUMERIC);
    private TextField nickField = new TextField(Strings.get("53"), "", 20, TextField.ANY);
    private ChoiceGroup groups = new ChoiceGroup(null, ChoiceGroup.POPUP);
    private ChoiceGroup users = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);

    public ChatForm(boolean temporary) {
        super(Strings.get("N0"));
        adding = temporary;
        Account[] accounts = ImageBank.getAccounts();
        for (int i = 0; i < accounts.length; i++) {
            groups.append(accounts[i].getName(), null);
        }
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public ChatForm getMenu() {
        return this;
    }

    /** Page 2 the search, page 1 the users found. */
    public void show(int page) {
        this.page = page;
        deleteAll();
        if (page == 2) {
            append(uinField);
            append(nickField);
            append(groups);
        } else {
            append(users);
        }
        MIP.display.setCurrent(this);
    }

    /** Lists the users found (UIN and nick), on page 1. */
    void setFound(Contact[] found) {
        this.found = found;
        users.deleteAll();
        for (int i = 0; i < found.length; i++) {
            users.append(found[i].getField(1) + " " + found[i].getField(0), null);
        }
        show(1);
    }

    /** The id of the group chosen, the first one by default. */
    int getGroup() {
        Account[] accounts = ImageBank.getAccounts();
        return accounts.length == 0 ? 0 : accounts[Math.max(groups.getSelectedIndex(), 0)].id;
    }

    /** OK on page 2 searches, on page 1 it adds the user chosen, with the progress shown. */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand || page == 1 && users.getSelectedIndex() < 0) {
            ImageBank.showMain();
            return;
        }
        adding = page == 1;
        Applier.sendShown(new ChatTask(this, adding ? new String[] { found[users.getSelectedIndex()].getField(0) }
                : new String[] { uinField.getString(), nickField.getString() }));
    }
}
