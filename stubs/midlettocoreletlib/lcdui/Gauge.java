/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

public class Gauge extends javax.microedition.lcdui.Gauge implements Item {
	public Gauge(String label, boolean interactive, int maxValue, int initialValue) {
		super(label, interactive, maxValue, initialValue);
	}
}
