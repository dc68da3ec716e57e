package mip;

import java.util.Timer;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import midlettocoreletlib.lcdui.Display;

import unnamed.Commands;
import unnamed.IconBank;
import unnamed.Icons;
import unnamed.ImageBank;
import unnamed.ImageStrip;
import unnamed.ListScreen;
import unnamed.MainController;
import unnamed.MainScreen;
import unnamed.Prefs;
import unnamed.StatusCanvas;

/**
 * The MIDlet. It loads the preferences, makes the controllers and screens, and shows the contact
 * list. displayMode is the id of the current screen: 1 the contact list, 0 its main menu, 16 the
 * contact menu, 2 the settings menu.
 */
public final class MIP extends MIDlet {
    public static MIP instance;
    public static Display display;
    public static int displayMode = 1;
    /** The UIN of the contact whose menu opens. */
    public static String selectedContactId;
    public static String version = "1.0";
    public static String platform;
    public static IconBank statusMenu;
    public static Commands valuePicker;
    public static Icons resources;
    public ImageStrip avatar = new ImageStrip();
    private static Timer timer;

    public MIP() {
        instance = this;
    }

    protected void startApp() {
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        platform = System.getProperty("microedition.platform");
        Prefs.load();
        try {
            avatar.load("/icons.png", 16, 16);
        } catch (Exception e) {
        }
        resources = new Icons();
        statusMenu = new IconBank();
        valuePicker = new Commands();
        new MainController();
        new MainScreen();
        new StatusCanvas("");
        ImageBank.showMain();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (timer != null) {
            timer.cancel();
        }
        display = null;
        notifyDestroyed();
    }

    public static Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    public static void setScreen(int mode) {
        displayMode = mode;
    }

    /** Sends the MIDlet to the background. */
    public static void setMinimized(boolean minimized) {
        if (minimized) {
            display.setCurrent(null);
        }
    }

    public static void setBacklightLevel(int level) {
        display.flashBacklight(level > 0 ? Integer.MAX_VALUE : 0);
    }

    /**
     * With a menu open, the left soft key runs its item and the right one closes it. On the
     * contact list the left key opens the main menu and the right one the menu of the focused
     * contact; in a chat (7, or 16 after its menu) the right one opens the menu of its contact;
     * on an info view (17 user info, 18 client info) the right one opens its menu 7; on
     * any other screen both go back to the list.
     */
    public static void onSoftKey(boolean right, ListScreen screen) {
        if (screen.getMenuMode() == 1) {
            if (right) {
                screen.setMenuMode(0);
                if (screen == ImageBank.getScreen()) {
                    setScreen(1);
                }
            } else {
                screen.executeSelected();
            }
        } else if (screen == ImageBank.getScreen()) {
            if (!right) {
                MainScreen.populateMenu(0, screen);
            } else if (selectedContactId != null) {
                MainScreen.saveDsp();
                MainScreen.populateMenu(1, screen);
            }
        } else if (right && (displayMode == 7 || displayMode == 16)) {
            MainScreen.saveDsp();
            MainScreen.populateMenu(1, screen);
        } else if (right && (displayMode == 17 || displayMode == 18)) {
            MainScreen.populateMenu(7, screen);
        } else {
            ImageBank.showMain();
        }
    }

    /** The on/off key goes back to the contact list. */
    public static void onPowerKey(ListScreen screen) {
        ImageBank.showMain();
    }
}
