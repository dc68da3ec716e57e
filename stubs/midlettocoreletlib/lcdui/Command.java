/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

public class Command extends javax.microedition.lcdui.Command {
	public Command(String label, int commandType, int priority) {
		super(label, commandType, priority);
	}
}
