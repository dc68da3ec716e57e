/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

import javax.microedition.lcdui.Image;

public class Alert extends javax.microedition.lcdui.Alert implements Displayable {
	public Alert(String title, String alertText, Image alertImage, AlertType alertType) {
		super(title, alertText, alertImage, alertType == null ? null : alertType.type);
	}
}
