/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

/**
 * Implemented by this package's screens, which all extend a javax.microedition.lcdui.Displayable.
 */
public interface Displayable {
	String getTitle();

	int getWidth();
}
