package unnamed;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.Form;
import midlettocoreletlib.lcdui.TextField;

import mip.MIP;

/**
 * The value picker: a colour as six hex digits. Apply takes the value and hands the command to the
 * listener; back returns to the screen it was opened from.
 */
public final class Commands extends Form implements CommandListener {
    private static final Command applyCommand = new Command(Strings.get("c2"), Command.OK, 1);
    private static final Command backCommand = new Command(Strings.get("J0"), Command.BACK, 2);
    public int value;
    private TextField field = new TextField(Strings.get("b0"), "", 6, TextField.ANY);
    private Displayable returnScreen;
    private CommandListener listener;

    public Commands() {
        super(Strings.get("b0"));
        append(field);
        addCommand(applyCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public static boolean isApply(Command command) {
        return command == applyCommand;
    }

    public void show(Displayable returnScreen, CommandListener listener, int value) {
        this.returnScreen = returnScreen;
        this.listener = listener;
        this.value = value;
        field.setString(Integer.toHexString(value & 0xFFFFFF));
        MIP.display.setCurrent(this);
    }

    /**
     * Text that is no hex number keeps the picker open.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == applyCommand) {
            try {
                value = Integer.parseInt(field.getString(), 16) & 0xFFFFFF;
            } catch (NumberFormatException e) {
                return;
            }
            listener.commandAction(c, this);
        } else {
            MIP.display.setCurrent(returnScreen);
        }
    }
}
