/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

public class Form extends javax.microedition.lcdui.Form implements Displayable {
	public Form(String title) {
		super(title);
	}

	public void setCommandListener(final CommandListener l) {
		super.setCommandListener(l == null ? null : new javax.microedition.lcdui.CommandListener() {
			public void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
				l.commandAction((Command) c, (Displayable) d);
			}
		});
	}

	public void setItemStateListener(final ItemStateListener l) {
		super.setItemStateListener(l == null ? null : new javax.microedition.lcdui.ItemStateListener() {
			public void itemStateChanged(javax.microedition.lcdui.Item item) {
				l.itemStateChanged((Item) item);
			}
		});
	}
}
