/*
 * Drives the running MIDlet with keys and commands against the OSCAR test server, while OscarPeer
 * objects log in as other UINs to send SNACs and capture the SNACs the app sends. Each test starts
 * disconnected, connects, reaches a contact's menu through contactMenu, and then checks two
 * things: the bytes the peer receives and the contact fields held in ImageBank. Setup is shared
 * with OnlineTest, so the server port, Prefs and ImageBank are the same static state in every
 * class. Each peer is closed in a finally block, so a failed assertion still frees its login.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static server.OscarServer.concat;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.OscarPeer;
import harness.Phone;
import mip.MIP;
import server.OscarServer;

/**
 * Authorization, the x-status message and the changes of the contact list, from the MIDlet's
 * start against the server stand-in, with a raw OSCAR peer as the other client.
 */
public class ContactListTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Reuses OnlineTest's setup (server port, MIDlet start, port and UIN prefs), so these
        // tests run against the same server and account.
        OnlineTest.boot();
    }

    @Before
    public void offline() {
        // Goes back to the list, disconnects if connected and resets the prefs the tests change,
        // so every test begins offline.
        new OnlineTest().offline();
    }

    /** Moves the focus of the list to the contact, once it is there, and opens its menu. */
    static void contactMenu(String uin) {
        // The contact only exists once the server's list has arrived, so moving the focus before
        // then would find nothing.
        OnlineTest.waitFor(() -> ImageBank.findContact(uin) != null);
        // Closes any open menu first, because DOWN in an open menu moves through its items, not
        // the contacts.
        new OfflineTest().backToList();
        ImageBank.getScreen().setFocusIndex(0);
        // At most nine DOWN presses. If the UIN is not reached by then, the menu opens on whatever
        // row has the focus and the next choose fails.
        for (int i = 0; i < 9 && !uin.equals(MIP.selectedContactId); i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT_RIGHT);
    }

    /** A UIN as a length byte and its digits. */
    static byte[] uin(String uin) {
        // For example, "100001" gives the byte 6 followed by the six ASCII digits, 7 bytes in all.
        return concat(new byte[] { (byte) uin.length() }, uin.getBytes());
    }

    @Test
    public void authorizationRequestsAndGrantsReachTheOtherClient() throws Exception {
        OscarPeer carol = new OscarPeer(OnlineTest.port, "100003", "secret3");
        try {
            OnlineTest.connect();
            contactMenu("100003");
            // O3 opens a TextBox for the request text, which is filled in directly before O0 sends
            // it.
            OfflineTest.choose("O3");
            ((TextBox) Phone.current()).setString("let me in");
            Phone.command("O0");
            byte[] request = carol.await(0x13, 0x19);
            // The SNAC's head, the UIN, the text's length, the text, two zero bytes.
            assertEquals(10 + 7 + 2 + 9 + 2, request.length);
            // Offset 19 is the 10-byte head plus the 7-byte UIN plus the 2-byte length.
            assertEquals("let me in", new String(request, 19, 9));

            // Carol answers 13/1A with Alice's UIN, the byte 1 and four zero bytes. The app must
            // then clear the contact's flag 2.
            carol.snac(0x13, 0x1A, concat(uin("100001"), new byte[] { 1, 0, 0, 0, 0 }));
            Contact contact = ImageBank.findContact("100003");
            OnlineTest.waitFor(() -> !contact.hasFlag(2));

            // Each request counts: "k2" is offered until as many grants have gone.
            byte[] ask = concat(uin("100001"), new byte[] { 0, 2, 'h', 'i', 0, 0 });
            carol.snac(0x13, 0x18, ask);
            carol.snac(0x13, 0x18, ask);
            // Field 70 counts the pending requests, and the two identical requests above are both
            // counted.
            OnlineTest.waitFor(() -> contact.getInt(70) == 2);
            // Each grant must lower the count by one: 2 becomes 1 on the first pass and 0 on the
            // second. O3 stays absent because flag 2 is already clear.
            for (int count = 1; count >= 0; count--) {
                contactMenu("100003");
                assertFalse(OfflineTest.labels().contains("O3"));
                OfflineTest.choose("k2");
                byte[] grant = carol.await(0x13, 0x1B);
                // 10 + 7 + 1 + 4 = 22 bytes. grant[17] is the first byte after the UIN.
                assertEquals(10 + 7 + 1 + 4, grant.length);
                assertEquals(1, grant[17]);
                assertEquals(count, contact.getInt(70));
            }
            contactMenu("100003");
            // With no requests left, k2 is no longer offered.
            assertFalse(OfflineTest.labels().contains("k2"));

            // Action 9's confirm sends a request without a text.
            OfflineTest.choose("H3");
            Phone.command("L0");
            // 10 + 7 + 2 + 2 = 21 bytes: the text-length word is present but the text is empty.
            assertEquals(10 + 7 + 2 + 2, carol.await(0x13, 0x19).length);
            OnlineTest.waitFor(() -> ImageBank.getScreen().isActive());
        } finally {
            carol.close();
        }
    }

    @Test
    public void aRequestToATemporaryContactAddsItToTheServersList() throws Exception {
        OnlineTest.connect();
        contactMenu("100003");
        OfflineTest.choose("I3");
        Phone.command("L0");
        // Deleting through I3 and confirming with L0 takes Carol off the local list before she is
        // recreated below.
        OnlineTest.waitFor(() -> ImageBank.findContact("100003") == null && ImageBank.getScreen().isActive());
        // Recreates Carol locally with field 72 set to 10 (bits 8 and 2) and field 193 set to 2,
        // then reloads the list so that her row shows again.
        Contact stranger = new Contact("100003", "Carol");
        stranger.setInt(72, 8 | 2);
        stranger.setInt(193, 2);
        ImageBank.add(stranger);
        ImageBank.reload(false);
        contactMenu("100003");
        OfflineTest.choose("O3");
        Phone.command("O0");
        // After the request only bit 2 of field 72 is left, so bit 8 has been cleared.
        OnlineTest.waitFor(() -> stranger.getInt(72) == 2);
        contactMenu("100003");
        OfflineTest.choose("15");
        // After 15, group 2 holds exactly one contact, and it is a new object rather than the
        // local stranger, so the row was rebuilt from the server's list.
        OnlineTest.waitFor(() -> ImageBank.getContacts(2).length == 1 && ImageBank.getContacts(2)[0] != stranger);
    }

    @Test
    public void xStatusQueryIsAnsweredWithTheTitleAndDescription() throws Exception {
        OscarPeer bob = new OscarPeer(OnlineTest.port, "100002", "secret2");
        try {
            // Prefs 39 and 7 hold the x-status title and description, the same keys the status
            // test checks after the x-status form.
            Prefs.setString(39, "Lunch");
            Prefs.setString(7, "back at <2>");
            // Bob announces TLV 1D with value {0, 5} before Alice connects, and it reaches her as
            // field 197 = 5.
            bob.snac(1, 0x1E, OscarServer.tlv(0x1D, new byte[] { 0, 5 }));
            OnlineTest.connect();
            contactMenu("100002");
            assertEquals(5, ImageBank.findContact("100002").getInt(197));
            OfflineTest.choose("P3");
            byte[] query = bob.await(4, 7);
            // ISO-8859-1 maps each byte to one char, so the indexOf positions below are byte
            // offsets.
            String text = new String(query, "ISO-8859-1");
            // The low byte of the word at 18, after the 10-byte head and an 8-byte cookie.
            assertEquals(2, query[19]);
            // TLV 5 from 31; in it 91 bytes, PacketBlocks' 84 (the plugin's name 27 bytes in),
            // the two lengths, then the query.
            assertEquals(35 + 91 + 27, text.indexOf("Script Plug-in: Remote Notification Arrive"));
            // 35 + 91 + 84 + 8 = 218.
            assertEquals(35 + 91 + 84 + 8, text.indexOf("<N><QUERY>"));
            assertTrue(text.contains("AwayStat"));

            // Asked back with the same query, the app answers with its title and description.
            bob.snac(4, 6, concat(Arrays.copyOfRange(query, 10, 20), uin("100001"), Arrays.copyOfRange(query, 31, query.length)));
            byte[] answer = bob.await(4, 0x0B);
            String answerText = new String(answer, "UTF-8");
            // The description is escaped twice: "<2>" becomes "&lt;2&gt;" inside the XML, and the
            // whole XML is then escaped again, which turns "&" into "&amp;".
            assertTrue(answerText.contains("&lt;title&gt;Lunch&lt;/title&gt;&lt;desc&gt;back at &amp;lt;2&amp;gt;&lt;/desc&gt;"));

            // That answer, sent as Bob's, is shown.
            bob.snac(4, 0x0B, concat(Arrays.copyOfRange(answer, 10, 20), uin("100001"), Arrays.copyOfRange(answer, 27, answer.length)));
            OnlineTest.waitFor(() -> Phone.current() instanceof Alert);
            Alert alert = (Alert) Phone.current();
            assertEquals("Bob", alert.getTitle());
            // The alert's title is the sender's nick, and its text is the title and description on
            // separate lines, unescaped.
            assertEquals("Lunch\nback at <2>", alert.getString());
        } finally {
            bob.close();
        }
    }

    @Test
    public void contactListChangesAreMadeOnTheServerAndShown() throws Exception {
        OscarPeer bob = new OscarPeer(OnlineTest.port, "100002", "secret2");
        try {
            OnlineTest.connect();
            Prefs.setBool(137, true);
            ChatTest.message(bob, "bye");
            // Bob's message has to be stored as a chat before the deletion, so that the check
            // below shows the deletion removed it.
            OnlineTest.waitFor(() -> ContactStore.lookup("100002") != null);
            // Deletes both contacts, so both groups end up empty.
            for (String uin : new String[] { "100002", "100003" }) {
                contactMenu(uin);
                OfflineTest.choose("I3");
                Phone.command("L0");
                OnlineTest.waitFor(() -> ImageBank.findContact(uin) == null && ImageBank.getScreen().isActive());
            }
            // Its chat and history went with the contact.
            assertNull(ContactStore.lookup("100002"));
            // No contact and no history gives an empty string, not null.
            assertEquals("", ChatTest.history("100002"));

            // A message from a sender not on the list leaves a row of a temporary contact, which
            // 61 adds to the first group under the nick the server has.
            ChatTest.message(bob, "back");
            contactMenu("100002");
            Contact stranger = ImageBank.findContact("100002");
            OfflineTest.choose("61");
            // Adding the contact must clear flag 8 and put it in group 193 = 1, with field 192 =
            // 0.
            OnlineTest.waitFor(() -> !stranger.hasFlag(8) && stranger.getInt(193) == 1 && stranger.getInt(192) == 0
                    && ImageBank.getScreen().isActive());
            assertEquals("Bob", stranger.getField(1));

            OfflineTest.mainMenu("R2");
            OfflineTest.choose("N0");
            // R2 then N0 opens the search form: item 1 gets the text and item 2's second choice is
            // selected.
            Form search = (Form) Phone.current();
            OfflineTest.type(search, 1, "carol");
            ((ChoiceGroup) search.get(2)).setSelectedIndex(1, true);
            Phone.command("O0");
            // The search ends when the form has been rebuilt with one item, the choice of results.
            OnlineTest.waitFor(() -> Phone.current() == search && search.size() == 1);
            assertEquals("Carol 100003", ((ChoiceGroup) search.get(0)).getString(0));
            Phone.command("O0");
            OnlineTest.waitFor(() -> ImageBank.findContact("100003") != null && ImageBank.getScreen().isActive());
            // The contact found by the search goes into group 2.
            assertEquals(2, ImageBank.findContact("100003").getInt(193));

            OfflineTest.mainMenu("R2");
            OfflineTest.choose("51");
            OfflineTest.type((Form) Phone.current(), 0, "Family");
            Phone.command("O0");
            // The new group is the third, so the count goes from 2 to 3.
            OnlineTest.waitFor(() -> ImageBank.getAccounts().length == 3);
            // 42 and 43 are offered by no menu.
            MainScreen.handleAction(42);
            // Row 2 is the third group, Family, which gets renamed to Kin.
            Phone.select(2);
            OfflineTest.type((Form) Phone.current(), 0, "Kin");
            Phone.command("O0");
            OnlineTest.waitFor(() -> ImageBank.getAccounts()[2].getName().equals("Kin"));
            // Only the empty group can be chosen for deletion.
            MainScreen.handleAction(43);
            List empty = (List) Phone.current();
            // Only Kin is empty, because Bob and Carol fill the other two groups.
            assertEquals(1, empty.size());
            Phone.select(0);
            OnlineTest.waitFor(() -> ImageBank.getAccounts().length == 2);
            MainScreen.handleAction(43);
            // With no empty group left, action 43 shows an alert instead of the list.
            assertTrue(Phone.current() instanceof Alert);

            contactMenu("100002");
            OfflineTest.choose("15");
            // 15 moves Bob into group 1 next to no one else, leaving Carol alone in group 2. Field
            // 192 must stay 0.
            OnlineTest.waitFor(() -> ImageBank.getContacts(1).length == 1 && ImageBank.getContacts(2).length == 1
                    && ImageBank.findContact("100002").getInt(192) == 0);
            assertEquals("Bob", ImageBank.getContacts(1)[0].getField(1));
            assertEquals("Carol", ImageBank.getContacts(2)[0].getField(1));
            assertEquals(2, ImageBank.getAccounts().length);
        } finally {
            bob.close();
        }
    }

    @Test
    public void theServersRefusalIsShown() throws Exception {
        OnlineTest.connect();
        OfflineTest.mainMenu("R2");
        OfflineTest.choose("N0");
        Form search = (Form) Phone.current();
        // Searches by UIN (item 0) for Bob, who is already in group 1.
        OfflineTest.type(search, 0, "100002");
        Phone.command("O0");
        OnlineTest.waitFor(() -> Phone.current() == search && search.size() == 1);
        Phone.command("O0");
        OnlineTest.waitFor(() -> Phone.current() instanceof Alert);
        // The server refuses the add with code 10, and the app shows that code in an alert.
        assertEquals("contact list error 10", ((Alert) Phone.current()).getString());
        // The refused add leaves group 1 with only Bob.
        assertEquals(1, ImageBank.getContacts(1).length);
        Phone.command(Alert.DISMISS_COMMAND);
        OnlineTest.waitFor(() -> ImageBank.getScreen().isActive());
    }
}
