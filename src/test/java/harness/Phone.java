package harness;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots MicroEmulator's default device without a window (as org.microemu.app.Headless does) in this JVM
 * and drives the running MIDlet. Record stores and the JSR-75 roots live under {@link #HOME}, a fresh
 * temporary folder used as user.home for this JVM; they survive stop() and start() within it.
 */
public final class Phone {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** user.home of this JVM: record stores go to HOME/.microemulator/suite-.../ */
    public static final File HOME;
    /** The JSR-75 file system: each folder in it is a root (c/ and e/ are made), e.g. file:///c/ */
    public static final File FILES;

    private static Common emulator;

    static {
        try {
            HOME = Files.createTempDirectory("phone").toFile();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("user.home", HOME.getPath());
        FILES = new File(HOME, ".microemulator/filesystem");
        new File(FILES, "c").mkdirs();
        new File(FILES, "e").mkdirs();
    }

    private Phone() {
    }

    /** Starts the MIDlet (destroying a running one) and returns when its startApp has run. */
    public static synchronized void start(String midletClass) {
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "file", "--appclassloader", "system", midletClass));
        if (emulator == null) {
            emulator = new Common(new Context());
            args.addAll(0, Arrays.asList("--impl", "org.microemu.cldc.file.FileSystem"));
        }
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException(midletClass + " did not start");
        }
        sync();
    }

    /** destroyApp(true), then notifyDestroyed unless the MIDlet called it itself. */
    public static synchronized void stop() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        try {
            access.destroyApp(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (MIDletBridge.getCurrentMIDlet() == access.midlet) {
            MIDletBridge.notifyDestroyed();
        }
    }

    /** The current Displayable of the running MIDlet's Display, once pending events have run. */
    public static Object current() {
        sync();
        return display().getCurrent();
    }

    public static void key(int keyCode) {
        on(a -> a.keyPressed(keyCode));
        on(a -> a.keyReleased(keyCode));
    }

    /** Press, then a keyRepeated every 100 ms until ms have passed, then release. */
    public static void hold(int keyCode, long ms) {
        on(a -> a.keyPressed(keyCode));
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
            pause(Math.min(100, Math.max(1, end - System.currentTimeMillis())));
            on(a -> a.keyRepeated(keyCode));
        }
        on(a -> a.keyReleased(keyCode));
    }

    /** Fires the current Displayable's command with this label through its CommandListener. */
    public static void command(String label) {
        Displayable d = (Displayable) current();
        for (Object c : commands(d)) {
            if (label.equals(((Command) c).getLabel())) {
                command(c);
                return;
            }
        }
        throw new IllegalArgumentException("no command " + label + " on " + d);
    }

    public static void command(Object cmd) {
        Displayable d = (Displayable) current();
        serially(() -> access().commandAction((Command) cmd, d));
    }

    /** Moves a List's selection to index and presses FIRE on it (an IMPLICIT List fires its select command). */
    public static void select(int index) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        serially(() -> list.setSelectedIndex(index, true));
        key(FIRE);
    }

    private static Display display() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    private static DisplayAccess access() {
        display();
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Object[] commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return ((java.util.Vector<?>) m.invoke(d)).toArray();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands an event to the emulator as its input method does, then waits until the event thread has run it. */
    private static void on(Consumer<DisplayAccess> event) {
        event.accept(access());
        sync();
    }

    private static void sync() {
        serially(() -> { });
    }

    /** Runs r on the MIDlet's event thread and waits for it. */
    private static void serially(Runnable r) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failed = new Throwable[1];
        display().callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failed[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(30, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread busy for 30 s");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failed[0] != null) {
            throw new IllegalStateException(failed[0]);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The emulator context of org.microemu.app.Headless. */
    private static final class Context implements EmulatorContext {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }
    }
}
