package unnamed;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;
import midlettocoreletlib.lcdui.List;
import midlettocoreletlib.lcdui.TextBox;

import mip.MIP;

/**
 * The edit box's picker and chat text. The picker lists the lines of the copied text
 * (MainController.getLogText); the one picked goes in at the caret saved before.
 */
public final class DialogHelper implements CommandListener {
    private static TextBox editBox;
    private static List picker;

    public static void showPicker(TextBox box) {
        editBox = box;
        String text = MainController.getLogText();
        picker = new List(Strings.get("w2"), List.IMPLICIT);
        for (int start = 0; text != null && start <= text.length(); ) {
            int end = text.indexOf('\n', start);
            end = end < 0 ? text.length() : end;
            picker.append(text.substring(start, end), null);
            start = end + 1;
        }
        picker.addCommand(MainController.backCommand);
        picker.setCommandListener(new DialogHelper());
        MIP.display.setCurrent(picker);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND && picker.getSelectedIndex() >= 0) {
            MainController.insertText(picker.getString(picker.getSelectedIndex()));
        }
        MIP.display.setCurrent(editBox);
    }

    /** Adds the text from position on to the view, in that colour and style. */
    public static void appendText(ChatView view, String text, int position, int color, int style) {
        view.addText(text.substring(position), color, style, -1);
    }
}
