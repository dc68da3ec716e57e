/*
 * Wraps a ChatView for one Contact and routes its key events. While the view's menu mode is 1,
 * keys are ignored. Otherwise game actions 2 and 5 open the chat for one of two ImageBank labels,
 * action 8 opens the edit box for the contact, and everything else goes to
 * MainController.handleEvent. show() must be used to display it, as it also marks the contact read
 * and makes the view the controller's target.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import midlettocoreletlib.lcdui.Command;
import midlettocoreletlib.lcdui.CommandListener;
import midlettocoreletlib.lcdui.Displayable;

import mip.MIP;

final class SelectionScreen implements CommandListener, ScreenListener {
    ChatView screen;
    private Contact listener;
    Vector items = new Vector();
    int selected = 0;

    public final boolean isActive() {
        if (screen != null) {
            return screen.isActive();
        }
        return false;
    }

    SelectionScreen(String title, Contact l) {
        screen = new ChatView(null);
        screen.markClosed(3);
        screen.setCaption(title);
        // Preference 135 selects font size 8; otherwise size 0 is used.
        screen.setFontSize(Prefs.getBool(135) ? 8 : 0);
        listener = l;
        MainController.applyColors(screen);
        ListScreen.setSoftKeyLabels("J0", "V2");
        screen.setListener(this);
    }

    public final void setImages(Image t, Image b) {
        screen.setIcons(t, b);
        screen.refresh();
    }


    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * Returns preference 120 when the flag is set and preference 119 otherwise.
     */
    static int labelFor(boolean lev) {
        if (lev) {
            return Prefs.getInt(120);
        }
        return Prefs.getInt(119);
    }

    public final void onItemChanged(ListScreen screen) {
    }

    public final void onSelect(ListScreen screen) {
    }

    /**
     * Only the type 1 events are checked for the three shortcut actions; other event types and
     * keys go straight to the controller. Errors from either path are swallowed.
     */
    public final void onKey(ListScreen screen, int keyCode, int type) {
        if (this.screen.getMenuMode() == 1) {
            return;
        }
        try {
            if (type == 1) {
                switch (ListScreen.gameActionOf(keyCode)) {
                    case 2:
                        ContactStore.showChat(ImageBank.getLabel(false));
                        return;
                    case 5:
                        ContactStore.showChat(ImageBank.getLabel(true));
                        return;
                    case 8:
                        MainController.showEditBox(listener, null);
                        return;
                }
            }
            MainController.handleEvent(listener, keyCode, type);
        } catch (Exception e) {
        }
    }

    /**
     * Sets screen id 7 first, then shows the view. Menu mode is reset to 0 so key handling in
     * onKey is active again.
     */
    public final void show() {
        MIP.setScreen(7);
        try {
            // A failure there is ignored so the screen is still shown and retargeted.
            listener.markRead();
        } catch (Exception e) {
        }
        screen.show(MIP.display);
        screen.setMenuMode(0);
        MainController.setTarget(screen);
    }
}
