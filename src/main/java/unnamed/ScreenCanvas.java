package unnamed;

import javax.microedition.lcdui.Graphics;

import midlettocoreletlib.lcdui.Canvas;

/**
 * The one canvas that every ListScreen draws on: it paints the screen attached to it and hands it
 * the key events.
 */
final class ScreenCanvas extends Canvas {
    ListScreen screen;

    ScreenCanvas() {
        // ListScreen starts in full screen mode.
        setFullScreenMode(true);
    }

    protected final void showNotify() {
        if (screen != null) {
            screen.attach();
        }
    }

    protected final void paint(Graphics g) {
        if (screen != null) {
            screen.paint(g);
        }
    }

    protected final void keyPressed(int keyCode) {
        if (screen != null) {
            screen.firePressed(keyCode);
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (screen != null) {
            screen.fireRepeated(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (screen != null) {
            screen.fireReleased(keyCode);
        }
    }
}
