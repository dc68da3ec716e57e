package unnamed;

import midlettocoreletlib.lcdui.TextBox;

/**
 * The edit box's picker and chat text. Declared for the issue on messages; it fills it.
 */
public final class DialogHelper {
    public static void showPicker(TextBox box) {
    }

    public static void appendText(ChatView view, String text, int position, int color, int style) {
    }
}
