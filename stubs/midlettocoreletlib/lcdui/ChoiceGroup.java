/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

public class ChoiceGroup extends javax.microedition.lcdui.ChoiceGroup implements Item {
	public ChoiceGroup(String label, int choiceType) {
		super(label, choiceType);
	}
}
