/*
 * Starts the OSCAR test server and the MIDlet, logged in as UIN 100001, and tests connecting,
 * disconnecting and sending the own status. Other classes call its helpers too. boot sets the
 * server port and the login prefs. offline, run before each test, disconnects through the main
 * menu and resets the prefs the tests change. connect and waitFor drive and poll the MIDlet, and
 * status reads a presence SNAC for the assertions. OscarPeer logs Bob in as a second client, so
 * the app's output can be checked from the other side.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.OscarPeer;
import harness.Phone;
import server.OscarServer;

/**
 * The jobs on the connection, from the MIDlet's start against the server stand-in, which the test
 * run starts by its README command on a free loopback port. A raw OSCAR peer is the second client.
 */
public class OnlineTest {
    /**
     * Set once by boot. ContactListTest reads it to log in its peers.
     */
    static int port;

    @BeforeClass
    public static void boot() throws Exception {
        port = OscarPeer.startServer();
        Phone.start("mip.MIP");
        // Pref 2 takes the port as a string and pref 20 the UIN 100001.
        Prefs.setString(2, Integer.toString(port));
        Prefs.setString(20, "100001");
    }

    @Before
    public void offline() {
        new OfflineTest().backToList();
        // R1 disconnects and reopens the main menu, so the list is shown again afterwards.
        if (Applier.isConnected()) {
            OfflineTest.mainMenu("R1");
            new OfflineTest().backToList();
        }
        // Resets the password, which one test sets to "wrong", and prefs 192, 95 and 115, which
        // the status tests change.
        Prefs.setString(21, "secret1");
        Prefs.setInt(192, 0);
        Prefs.setInt(95, -1);
        Prefs.setInt(115, 1);
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls up to 100 times at 100 ms, about ten seconds. The final check fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Phone.pause(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void connect() {
        OfflineTest.mainMenu("u1");
        // Connecting is done only once the list screen is active again, not just once the link is
        // up.
        waitFor(() -> Applier.isConnected() && ImageBank.getScreen().isActive());
    }

    /** The status word of a presence SNAC (03/0B) for UIN 100001. */
    static int status(byte[] presence) {
        // TLV search starts at 21: the 10-byte head, the 7-byte UIN, a 2-byte warning level and a
        // 2-byte TLV count. Byte 3 is the low byte of the 4-byte status, so {0, 0, 0, 4} gives 4.
        return OscarServer.findTlv(presence, 21, 6)[3];
    }

    @Test
    public void connectShowsTheServersListOrTheLoginError() throws Exception {
        int closed;
        // Binds a free loopback port and then closes it, leaving a port with no listener, so the
        // connect attempt fails.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = probe.getLocalPort();
        }
        Prefs.setString(2, Integer.toString(closed));
        OfflineTest.mainMenu("u1");
        waitFor(() -> Phone.current() instanceof Alert);
        assertFalse(Applier.isConnected());
        Prefs.setString(2, Integer.toString(port));

        ImageBank.showMain();
        Prefs.setString(21, "wrong");
        OfflineTest.mainMenu("u1");
        waitFor(() -> Phone.current() instanceof Alert);
        assertFalse(Applier.isConnected());
        // A failed login brings in no groups.
        assertEquals(0, ImageBank.getAccounts().length);

        Prefs.setString(21, "secret1");
        ImageBank.showMain();
        OfflineTest.mainMenu("u1");
        // Right after u1 the status canvas is shown, before the list comes back.
        assertTrue(Phone.current() instanceof StatusCanvas);
        waitFor(() -> Applier.isConnected() && ImageBank.getScreen().isActive());
        assertEquals("Friends", ImageBank.getAccounts()[0].getName());
        assertEquals("Work", ImageBank.getAccounts()[1].getName());
        assertEquals("Carol", ImageBank.getContacts(2)[0].getField(1));
        Contact bob = ImageBank.getContacts(1)[0];
        assertEquals("Bob", bob.getField(1));
        // Field 192 is -1 until Bob's presence arrives.
        assertEquals(-1, bob.getInt(192));
        // Carol's account needs authorization.
        assertTrue(ImageBank.findContact("100003").hasFlag(2));
        Phone.key(Phone.DOWN);
        assertEquals("100002", mip.MIP.selectedContactId);
        Phone.key(Phone.SOFT_RIGHT);
        // The contact menu of Bob begins with these three labels.
        assertTrue(OfflineTest.labels().startsWith("Y3 y0 u2"));
    }

    @Test
    public void disconnectEmptiesTheListAndOffersConnect() throws Exception {
        OscarPeer bob = new OscarPeer(port, "100002", "secret2");
        try {
            connect();
            assertEquals(0, status(bob.await(3, 0x0B)));
            OfflineTest.mainMenu("R1");
            assertFalse(Applier.isConnected());
            assertEquals(0, ImageBank.getScreen().getItemCount());
            // After the disconnect Bob gets a 03/0C SNAC.
            assertNotNull(bob.await(3, 0x0C));
            // The main menu is shown again, now offering connect.
            assertTrue(OfflineTest.labels().startsWith("u1 u0"));
        } finally {
            bob.close();
        }
    }

    /** Also the stand-in serving two clients at once. */
    @Test
    public void ownStatusReachesTheOtherClient() throws Exception {
        OscarPeer bob = new OscarPeer(port, "100002", "secret2");
        try {
            connect();
            waitFor(() -> ImageBank.findContact("100002").getInt(192) == 0);
            assertEquals(0, status(bob.await(3, 0x0B)));
            // Bob sets status 4 through 01/1E, and it reaches Alice's list as field 192 = 4.
            bob.snac(1, 0x1E, OscarServer.tlv(6, new byte[] { 0, 0, 0, 4 }));
            waitFor(() -> ImageBank.findContact("100002").getInt(192) == 4);

            OfflineTest.mainMenu("u0");
            assertEquals("24 34 44", OfflineTest.labels());
            OfflineTest.choose("24");
            Phone.select(5);
            // Row 5 of the status list stores 1 in pref 192 and sends 1 to Bob.
            assertEquals(1, Prefs.getInt(192));
            assertEquals(1, status(bob.await(3, 0x0B)));
            // The status menu stays open after each choice.
            assertEquals("24 34 44", OfflineTest.labels());

            OfflineTest.choose("34");
            Phone.select(3);
            byte[] presence = bob.await(3, 0x0B);
            // Choosing row 3 sends TLV 1D with byte 1 equal to 3 before the x-status form is
            // filled in.
            assertEquals(3, OscarServer.findTlv(presence, 21, 0x1D)[1]);
            Form xtraz = (Form) Phone.current();
            OfflineTest.type(xtraz, 0, "title");
            OfflineTest.type(xtraz, 1, "text");
            Phone.command("K0");
            assertEquals("title", Prefs.getString(39));
            assertEquals("text", Prefs.getString(7));
            byte[] xtrazSaved = OscarServer.findTlv(bob.await(3, 0x0B), 21, 0x1D);
            assertEquals(3, xtrazSaved[1]);
            // After saving, the title's 5 bytes start at offset 6 and the text's 4 bytes at offset
            // 15.
            assertEquals("title", new String(xtrazSaved, 6, 5));
            assertEquals("text", new String(xtrazSaved, 15, 4));
            assertEquals("24 34 44", OfflineTest.labels());

            Phone.key(Phone.SOFT_RIGHT);
            OfflineTest.mainMenu("g1");
            Phone.select(2);
            assertEquals(2, Prefs.getInt(94));
            // Row 2 of the g1 list stores 2 in pref 94 and puts 2 in byte 0 of TLV 1D.
            assertEquals(2, OscarServer.findTlv(bob.await(3, 0x0B), 21, 0x1D)[0]);

            // The main menu is open again.
            OfflineTest.choose("u0");
            OfflineTest.choose("44");
            Phone.select(4);
            // Row 4 stores 5 in pref 115, and Bob then gets the same 03/0C SNAC as on a
            // disconnect.
            assertEquals(5, Prefs.getInt(115));
            assertNotNull(bob.await(3, 0x0C));
        } finally {
            bob.close();
        }
    }
}
