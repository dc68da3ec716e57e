package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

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

    static void waitForText(ChatView view, String text) {
        OnlineTest.waitFor(() -> view.getText(0, true).indexOf(text) >= 0);
    }

    @Test
    public void userInfoShowsTheServersAnswer() {
        OnlineTest.connect();
        ChatView view = contactMenu(1, "u2");
        assertEquals("100002", view.getLabel());
        waitForText(view, "n1: Shelbyville");
        assertEquals("P2\nI4: 100002\n53: Bob\n33: Robert\nr2\nn1: Shelbyville", view.getText(0, true));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("w1 y1", OfflineTest.labels());
    }

    /** Offline and where the server has no info the view shows the nick and the UIN. */
    @Test
    public void userInfoWithoutTheServersInfoShowsNickAndUin() {
        MainController.openChat("100009", "Zed");
        assertEquals("P2\nI4: 100009\n53: Zed", ((ChatView) OfflineTest.screen()).getText(0, true));
        ImageBank.showMain();
        OnlineTest.connect();
        MainController.openChat("100009", "Zed");
        ChatView view = (ChatView) OfflineTest.screen();
        OnlineTest.waitFor(() -> view.getText(0, true).equals("P2\nI4: 100009\n53: Zed"));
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

    @Test
    public void ownInfoIsEditedSavedAndSeenByAnotherClient() {
        OnlineTest.connect();
        ChatView view = contactMenu(2, "u2");
        waitForText(view, "n1: Springfield");
        Phone.key(Phone.SOFT_RIGHT);
        OfflineTest.choose("Edit");
        Form form = (Form) Phone.current();
        // Nick, first and last name, gender (the first choice: the server has none), e-mail, home
        // page, home city, notes.
        String[] values = { "Alice", "Alice", "Adams", null, "", "", "Springfield", "" };
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                assertEquals(values[i], ((TextField) form.get(i)).getString());
            }
        }
        assertEquals(0, ((ChoiceGroup) form.get(3)).getSelectedIndex());
        values = new String[] { "Ally", "Alicia", "Smith", null, "a@b.c", "ally.test", "Paris", "hello" };
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                OfflineTest.type(form, i, values[i]);
            }
        }
        ((ChoiceGroup) form.get(3)).setSelectedIndex(1, true);
        Phone.command("K0");
        assertTrue(Phone.current() instanceof StatusCanvas);
        OnlineTest.waitFor(() -> ImageBank.getScreen().isActive());

        offline();
        Prefs.setString(20, "100002");
        Prefs.setString(21, "secret2");
        OnlineTest.connect();
        view = contactMenu(1, "u2");
        assertEquals("100001", view.getLabel());
        waitForText(view, "d3: hello");
        assertEquals("P2\nI4: 100001\n53: Ally\n33: Alicia Smith\ni2: 2\nU1: a@b.c\ni1: ally.test\nd3: hello\nr2\nn1: Paris",
                view.getText(0, true));
    }
}
