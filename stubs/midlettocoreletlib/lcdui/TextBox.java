/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

public class TextBox extends javax.microedition.lcdui.TextBox implements Displayable {
	public TextBox(String title, String text, int maxSize, int constraints) {
		super(title, text, maxSize, constraints);
	}

	/** Null empties the box, as MIDP says; MicroEmulator would keep the null. */
	public void setString(String text) {
		super.setString(text == null ? "" : text);
	}

	public void setCommandListener(final CommandListener l) {
		super.setCommandListener(l == null ? null : new javax.microedition.lcdui.CommandListener() {
			public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
				l.commandAction((Command) c, (Displayable) d);
			}
		});
	}
}
