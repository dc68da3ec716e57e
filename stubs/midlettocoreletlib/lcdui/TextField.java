/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

public class TextField extends javax.microedition.lcdui.TextField implements Item {
	public TextField(String label, String text, int maxSize, int constraints) {
		super(label, text, maxSize, constraints);
	}
}
