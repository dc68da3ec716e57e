/*
 * Full-screen canvas that shows a logo, optional clock and date, an activity counter, a hint box
 * and a bottom status line with a progress bar. Everything is static and reached through one
 * instance, so a constructor must run before any static method repaints. start and stop switch the
 * running state, which changes key handling and the backlight. Holding '#' ends it. showTask
 * instead runs a Task through a BacklightTask scheduled every second, with an optional exit
 * command. Partial repaints of the bottom strip let progress updates skip redrawing the upper
 * area.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlettocoreletlib.lcdui.Canvas;
import midlettocoreletlib.lcdui.Command;

import mip.MIP;

public final class StatusCanvas extends Canvas {
    private static StatusCanvas instance;

    public static final Command exitCommand
            = new Command(Strings.get("I0"), Command.BACK, 1);

    /**
     * messageTimer hides the hint after two seconds; statusTimer runs the periodic task that start
     * schedules when preference 129 is set.
     */
    private static Timer messageTimer, statusTimer;

    private static Image logoImage;
    private static boolean backEnabled = false;
    private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The status strip is fontHeight plus 2 pixels tall, and the paint and repaint maths rely on
     * this value.
     */
    private static int fontHeight = smallFont.getHeight();
    private static String statusText;
    private static int progress;
    private static boolean running;
    private static int activity;
    private static long lastHashKeyTime;
    protected static boolean showHint;

    private static int iconIndex = -1;

    public StatusCanvas(String message) {
        // Set first because setStatus repaints through instance.
        instance = this;
        setFullScreenMode(true);
        setStatus(message);
        showHint = false;
    }

    public StatusCanvas() {
        this("");
    }

    /**
     * A new message always resets the progress bar to 0 and repaints the whole canvas.
     */
    public static synchronized void setStatus(String message) {
        statusText = new String(message);
        setProgress(0);
        instance.repaint();
    }

    public static synchronized void setIconIndex(int index) {
        iconIndex = index;
    }

    public static Image getLogo() {
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/logo.png");
            } catch (Exception e) {
                logoImage = null;
            }
        }
        return logoImage;
    }

    public static void showMain() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        MIP.display.setCurrent(instance);
    }

    public static void refresh() {
        instance.repaint();
    }

    /**
     * An unchanged value does nothing. A drop repaints everything, while a rise repaints only the
     * bottom strip. Example: with a 12-pixel font on a 240-pixel screen, the strip covers rows 226
     * to 239.
     */
    public static synchronized void setProgress(int targetPercent) {
        if (progress == targetPercent) return;

        int oldProgress = progress;

        progress = targetPercent;

        if (progress < oldProgress) {
            instance.repaint();
        } else {
            instance.repaint(0, instance.getHeight() - fontHeight - 2, instance.getWidth(), fontHeight + 2);
        }
    }

    /**
     * Runs once per running period; a second call returns at once. The exit command is removed
     * unless the last showTask allowed it. With preference 129 set, a BacklightTask(1) runs every
     * 20 seconds after a 20-second delay.
     */
    public static synchronized void start() {
        if (running) return;

        running = true;

        ListScreen.setBacklight(false);

        setIconIndex(MainController.findFlagIndex(Prefs.getInt(192)));

        setStatus(Strings.get("F2"));

        MIP.display.setCurrent(instance);
        if (!backEnabled)
            instance.removeCommand(exitCommand);

        if (Prefs.getBool(129)) {
            statusTimer = new Timer();
            statusTimer.schedule(new BacklightTask(1), 20000, 20000);
        }
    }

    /**
     * Clears the activity count and turns the backlight back on only when preference 140 is set.
     * It returns to the main screen only if this canvas is visible.
     */
    public static synchronized void stop() {
        if (!running) return;

        running = false;
        activity = 0;

        if (Prefs.getBool(140)) ListScreen.setBacklight(true);

        if (Prefs.getBool(129) && statusTimer != null) statusTimer.cancel();

        if (instance.isShown()) ImageBank.showMain();
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * The logo is dropped when hidden and reloaded lazily by getLogo on the next paint.
     */
    protected final void hideNotify() {
        logoImage = null;
    }

    public static synchronized void tick() {
        if (running) {
            activity++;
            instance.repaint();
        }
    }

    /**
     * While running, '#' records the press time for handleHashKey. Any other key cancels the
     * pending hint timer, shows the hint and keeps the backlight on for 2500 ms. While idle, '*'
     * toggles the backlight.
     */
    protected final void keyPressed(int keyCode) {
        if (running) {
            if (keyCode == KEY_POUND) {
                lastHashKeyTime = System.currentTimeMillis();
            } else {
                if (messageTimer != null) messageTimer.cancel();

                showHint = true;
                repaint();
                ListScreen.keepBacklightOn(2500);
            }
        } else {
            if (keyCode == KEY_STAR) {
                ListScreen.setBacklight(!ListScreen.backlightOn);
            }
        }
    }

    // holding '#' for more than 900 ms stops the running state
    private static void handleHashKey(int keyCode) {
        if (!running) {
            return;
        }
        if (keyCode == KEY_POUND) {
            if (lastHashKeyTime != 0 && System.currentTimeMillis() - lastHashKeyTime > 900) {
                stop();
                lastHashKeyTime = 0;
            }
        } else {
            lastHashKeyTime = 0;
        }
    }

    protected final void keyReleased(int keyCode) {
        handleHashKey(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        handleHashKey(keyCode);
    }

    protected final void paint(Graphics g) {
        // A clip starting above the status strip means a full repaint. Strip-only repaints from
        // setProgress skip straight to the separator line and status text.
        if (g.getClipY() < getHeight() - fontHeight - 2) {
            g.setColor(0, 0, 0); // default background
            g.fillRect(0, 0, getWidth(), getHeight());

            Image icon;
            if ((icon = getLogo()) != null) {
                g.drawImage(icon, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                g.setColor(255, 255, 255);
                g.setFont(largeFont);
                g.drawString("MIP", getWidth() / 2, getHeight() / 2 + 5, Graphics.BASELINE | Graphics.HCENTER);
                g.setFont(smallFont);
            }

            // The activity icon and its "# n" count sit two font heights above the bottom, clear
            // of the status strip.
            if (running) if (activity > 0) {
                g.drawImage(ImageBank.activityIcon, 1, getHeight() - (fontHeight << 1) - 9, Graphics.TOP | Graphics.LEFT);

                g.setColor(255, 255, 255);
                g.setFont(smallFont);
                g.drawString("# " + activity, ImageBank.activityIcon.getWidth() + 4, getHeight() - (fontHeight << 1) - 5, Graphics.TOP | Graphics.LEFT);
            }

            if (Prefs.getBool(129)) {
                g.setColor(255, 255, 255);
                g.setFont(smallFont);
                g.drawString(Formatter.formatClock(false, false), getWidth() / 2, 12, Graphics.TOP | Graphics.HCENTER);
                g.drawString(Formatter.formatDate(), getWidth() / 2, 13 + smallFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }

            if (showHint) {
                // Box width is the screen width in tenths times 8, and x centres it. Example:
                // width 176 gives 17 * 8 = 136 pixels at x = 88 - 68 = 20. Height comes from the
                // line count ChatView lays out, plus 8 pixels.
                int length = getWidth() / 10 << 3;

                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                String text = Strings.get("D2");
                int w, h, lines;

                ChatView view = new ChatView(null);
                view.setFontSize(0);
                view.layout(text, 0, 0, -1, length - 8);
                lines = view.getLineCount();
                h = font.getHeight() * lines + 8;
                w = length;
                int x = getWidth() / 2 - (getWidth() / 10 << 2);
                int y = getHeight() / 2 - h / 2;
                g.setColor(255, 255, 255); // background
                g.fillRect(x, y, w, h);
                g.setColor(0, 0, 0);
                g.drawRect(x + 2, y + 2, w - 5, h - 5);
                ChatView.drawText(g, Strings.get("D2"), x + 4, y + 4, w - 8, h - 8, 0, 0, 0);
                // Each paint while the hint is shown replaces the 2 s timer with a new one.
                if (messageTimer != null) messageTimer.cancel();
                messageTimer = new Timer();
                messageTimer.schedule(new BacklightTask(2), 2000);
            }
        }
        g.setColor(255, 255, 255);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(0, getHeight() - fontHeight - 3, getWidth(), getHeight() - fontHeight - 3);

        g.setColor(255, 255, 255);
        g.setFont(smallFont);
        Image icon = null;
        int iconWidth = 0;
        if (iconIndex != -1) {
            iconWidth = (icon = MIP.resources.baseIcons.getImage(iconIndex)).getWidth();
        }
        // The text is shifted right by half the icon width, and the icon is right-aligned to the
        // text's left edge, so the pair is centred together.
        g.drawString(statusText, getWidth() / 2 + iconWidth / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        if (icon != null) {
            g.drawImage(icon, getWidth() / 2 - smallFont.stringWidth(statusText) / 2 + iconWidth / 2, getHeight() - fontHeight / 2 - 2, Graphics.VCENTER | Graphics.RIGHT);
        }
        // Fill width is width * progress / 100, so 50% on 176 pixels fills 88. Anything under one
        // pixel draws no bar.
        if (((getWidth() * progress) / 100) < 1) {
            return;
        }
        // The clip limits the fill and the second text and icon pass to the filled part, so that
        // part is redrawn over the colour from preference 114.
        g.setClip(0, getHeight() - fontHeight - 2, getWidth() * progress / 100, fontHeight + 2);
        g.setColor(Prefs.getInt(114)); // progress fill color
        g.fillRect(0, getHeight() - fontHeight - 2, getWidth() * progress / 100, fontHeight + 2);
        g.setColor(0xffffff);
        g.drawString(statusText, getWidth() / 2 + iconWidth / 2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        if (icon != null) {
            g.drawImage(icon, getWidth() / 2 - smallFont.stringWidth(statusText) / 2 + iconWidth / 2, getHeight() - fontHeight / 2 - 2, Graphics.VCENTER | Graphics.RIGHT);
        }
    }

    public static void scheduleHint() {
        // Unless flag icon 8 is set, BacklightTask(3) runs once after three seconds.
        if (iconIndex != 8) MIP.getTimer().schedule(new BacklightTask(3), 3000);
    }

    /**
     * Leaves the running state and cancels any periodic status timer. The exit command is added
     * only when allowed, with commands sent to the task's runnable, and the runnable runs every
     * second after a one-second delay.
     */
    public static void showTask(String message, Task task, boolean allowExit) {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        running = false;
        BacklightTask runnable = new BacklightTask(task);
        instance.removeCommand(exitCommand);
        backEnabled = allowExit;
        if (allowExit) {
            instance.addCommand(exitCommand);
            instance.setCommandListener(runnable);
        }
        setStatus(message);
        setProgress(0);
        MIP.display.setCurrent(instance);
        MIP.getTimer().schedule(runnable, 1000, 1000);
    }
}
