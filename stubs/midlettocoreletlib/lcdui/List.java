/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

import javax.microedition.lcdui.Image;

public class List extends javax.microedition.lcdui.List implements Displayable {
	/**
	 * Handed to the listener in place of javax.microedition.lcdui.List.SELECT_COMMAND.
	 */
	public static final Command SELECT_COMMAND = new Command("", Command.SCREEN, 0);

	public List(String title, int listType) {
		super(title, listType);
	}

	public List(String title, int listType, String[] stringElements, Image[] imageElements) {
		super(title, listType, stringElements, imageElements);
	}

	public void setCommandListener(final CommandListener l) {
		super.setCommandListener(l == null ? null : new javax.microedition.lcdui.CommandListener() {
			public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
				if (c == javax.microedition.lcdui.List.SELECT_COMMAND) {
					l.commandAction(SELECT_COMMAND, (Displayable) d);
				} else {
					l.commandAction((Command) c, (Displayable) d);
				}
			}
		});
	}
}
