/*
 * Stand-in for the unavailable midlettocoreletlib.lcdui library: hands every call on to
 * MicroEmulator's javax.microedition.lcdui.
 */
package midlettocoreletlib.lcdui;

import javax.microedition.midlet.MIDlet;

/**
 * Wraps the javax Display, which cannot be extended.
 */
public class Display {
	private final javax.microedition.lcdui.Display display;

	private Display(javax.microedition.lcdui.Display display) {
		this.display = display;
	}

	public static Display getDisplay(MIDlet m) {
		return new Display(javax.microedition.lcdui.Display.getDisplay(m));
	}

	/**
	 * Null when nothing is shown or the current screen is not one of this package's.
	 */
	public Displayable getCurrent() {
		javax.microedition.lcdui.Displayable current = display.getCurrent();
		if (current instanceof Displayable) {
			return (Displayable) current;
		}
		return null;
	}

	public void setCurrent(Displayable next) {
		display.setCurrent((javax.microedition.lcdui.Displayable) next);
	}

	public void setCurrent(Alert alert, Displayable next) {
		display.setCurrent(alert, (javax.microedition.lcdui.Displayable) next);
	}

	public boolean flashBacklight(int duration) {
		return display.flashBacklight(duration);
	}
}
