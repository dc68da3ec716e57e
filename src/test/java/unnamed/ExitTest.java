/*
 * Starts the MIDlet, saves a host on the connection page, minimizes, cancels one exit and then
 * confirms a second, and finally checks that the saved host can be loaded back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import harness.Phone;
import mip.MIP;

/**
 * Minimize and exit, and the settings kept across a restart.
 */
public class ExitTest {
    @Test
    public void minimizeThenExitAsksAndEnds() {
        Phone.start("mip.MIP");
        OfflineTest.page("r3");
        OfflineTest.type((javax.microedition.lcdui.Form) Phone.current(), 0, "kept.test");
        Phone.command("K0");
        Phone.key(Phone.SOFT_RIGHT);
        ImageBank.showMain();
        OfflineTest.mainMenu("_3");
        OfflineTest.mainMenu("X1");
        Phone.command("63");
        assertSame(ImageBank.getScreen(), OfflineTest.screen());
        OfflineTest.mainMenu("X1");
        Phone.command("X4");
        assertNull(MIP.display);
        // Clearing pref 1 in memory and then loading proves that the value was saved to storage,
        // not just kept in memory.
        Prefs.setString(1, "");
        Prefs.load();
        assertEquals("kept.test", Prefs.getString(1));
    }
}
