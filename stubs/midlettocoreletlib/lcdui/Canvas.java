/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

public abstract class Canvas extends javax.microedition.lcdui.Canvas implements Displayable {
	public void setCommandListener(final CommandListener l) {
		super.setCommandListener(l == null ? null : new javax.microedition.lcdui.CommandListener() {
			public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
				l.commandAction((Command) c, (Displayable) d);
			}
		});
	}
}
