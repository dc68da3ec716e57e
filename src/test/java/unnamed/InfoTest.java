package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.OscarPeer;
import harness.Phone;
import server.OscarServer;

/**
 * User info, client info and the own info, from the MIDlet's start against the server stand-in.
 * Alice (100001) has herself as a contact, added by another client of hers, so that her own
 * user-info view is on her list: Friends, Bob, Alice, Work, Carol.
 */
public class InfoTest {
    static int port;

    @BeforeClass
    public static void boot() throws Exception {
        port = OscarPeer.startServer();
        OscarPeer alice = new OscarPeer(port, "100001", "secret1");
        alice.snac(0x13, 8, OscarServer.concat(new byte[] { 0, 6 }, "100001".getBytes(), new byte[] { 0, 1, 0, 9, 0, 0, 0, 0 }));
        alice.await(0x13, 0x0E);
        alice.close();
        Phone.start("mip.MIP");
        Prefs.setString(2, Integer.toString(port));
    }

    @Before
    public void offline() {
        new OnlineTest().offline();
        Prefs.setString(20, "100001");
    }

    /** Opens the menu of the contact at that row of the list and runs its item. */
    static ChatView contactMenu(int row, String label) {
        for (int i = 0; i < row; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT_RIGHT);
        OfflineTest.choose(label);
        return (ChatView) OfflineTest.screen();
    }

    @Test
    public void clientInfoShowsWhatTheServerReported() throws Exception {
        OscarPeer bob = new OscarPeer(port, "100002", "secret2");
        try {
            OnlineTest.connect();
            byte[] dc = new byte[41];
            dc[0] = 10;
            dc[3] = 7;
            dc[6] = 0x0F;
            dc[7] = (byte) 0xA0;
            dc[10] = 9;
            dc[37] = 2;
            System.arraycopy("0.9".getBytes(), 0, dc, 38, 3);
            bob.snac(1, 0x1E, OscarServer.concat(OscarServer.tlv(6, new byte[4]), OscarServer.tlv(0x0C, dc)));
            OnlineTest.waitFor(() -> ImageBank.findContact("100002").getInt(74) == 4000);
            String text = contactMenu(1, "H1").getText(0, true);
            assertTrue(text, text.startsWith("H1\nt2: Miranda IM 0.9\nK2: "));
            assertTrue(text, text.endsWith("\nICQ version: 9\nInt IP: 10.0.0.7\nExt IP: 127.0.0.1\nPort: 4000"));
            // The own client info (the next row), from what this client sent with its status.
            ImageBank.showMain();
            text = contactMenu(1, "H1").getText(0, true);
            assertTrue(text, text.startsWith("H1\nt2: MIP IM 1.0\n"));
            assertTrue(text, text.indexOf("\nICQ version: 8\nInt IP: 127.0.0.1\nExt IP: 127.0.0.1\nPort: ") > 0);
        } finally {
            bob.close();
        }
    }
}
