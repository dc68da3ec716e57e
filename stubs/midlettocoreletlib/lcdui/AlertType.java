/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

public class AlertType {
	public static final AlertType INFO = new AlertType(javax.microedition.lcdui.AlertType.INFO);

	final javax.microedition.lcdui.AlertType type;

	private AlertType(javax.microedition.lcdui.AlertType type) {
		this.type = type;
	}
}
