package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import harness.OscarPeer;
import harness.Phone;
import mip.MIP;
import server.OscarServer;

/**
 * Messages and chats between the MIDlet (Alice) and raw OSCAR peers (Bob, Carol) through the
 * server stand-in.
 */
public class ChatTest {
    static OscarPeer bob;

    @BeforeClass
    public static void boot() throws Exception {
        OnlineTest.boot();
        Prefs.setString(21, "secret1");
        OnlineTest.connect();
        bob = new OscarPeer(OnlineTest.port, "100002", "secret2");
        OnlineTest.waitFor(() -> ImageBank.findContact("100002").getInt(192) == 0);
    }

    @AfterClass
    public static void close() throws Exception {
        bob.close();
    }

    /** Focuses the contact on the list and opens its menu. */
    static void contactMenu(String uin) {
        ImageBank.showMain();
        while (!uin.equals(MIP.selectedContactId)) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.SOFT_RIGHT);
    }

    /** A text message from the peer to Alice, as a client sends it. */
    static void message(OscarPeer from, String text) throws Exception {
        from.snac(4, 6, OscarServer.concat(new byte[8], new byte[] { 0, 1, 6 }, "100001".getBytes(), OscarServer.tlv(2,
                OscarServer.concat(OscarServer.tlv(0x0501, new byte[] { 1 }), OscarServer.tlv(0x0101, OscarServer.concat(new byte[4], text.getBytes()))))));
    }

    /** A message from Bob, then Bob's menu once his chat holds it. */
    static void fromBobToMenu(String text) throws Exception {
        message(bob, text);
        OnlineTest.waitFor(() -> ContactStore.lookup("100002") != null && ContactStore.lookup("100002").endsWith(text));
        contactMenu("100002");
    }

    /** The text of a message the peer got: UCS-2 with charset 2, else UTF-8. */
    static String text(byte[] snac) throws Exception {
        byte[] text = OscarServer.findTlv(OscarServer.findTlv(snac, 25 + snac[20], 2), 0, 0x0101);
        return new String(text, 4, text.length - 4, text[1] == 2 ? "UTF-16BE" : "UTF-8");
    }

    /** The history's records of that UIN as "direction label id text;". */
    static String history(String uin) throws Exception {
        StringBuffer buffer = new StringBuffer();
        RecordStore store = RecordStore.openRecordStore("history", true);
        for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement(); ) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.nextRecord()));
            if (in.readUTF().equals(uin)) {
                buffer.append(in.readByte()).append(' ').append(in.readUTF()).append(' ').append(in.readLong()).append(' ').append(in.readUTF()).append(';');
            }
        }
        return buffer.toString();
    }

    static TextBox box() {
        return (TextBox) Phone.current();
    }

    @Test
    public void sentMessageReachesTheOtherClientTheChatAndTheHistory() throws Exception {
        Prefs.setBool(137, true);
        contactMenu("100002");
        OfflineTest.choose("Y3");
        // An empty box sends nothing.
        box().setString("");
        Phone.command("O0");
        contactMenu("100002");
        OfflineTest.choose("Y3");
        TextBox box = box();
        box.setString("hello bob");
        Phone.command("O0");
        byte[] sent = bob.await(4, 7);
        assertEquals("hello bob", text(sent));
        // The box is emptied and the chat holding the message is shown.
        assertEquals("", box.getString());
        assertEquals("Bob", OfflineTest.screen().getLabel());
        assertTrue(ContactStore.lookup("100002").endsWith("\nhello bob"));
        // The history holds it under the id the other client got as the cookie.
        String record = history("100002");
        assertTrue(record, record.contains("1 T2 " + ByteBuffer.wrap(sent, 10, 8).getLong() + " hello bob;"));

        // Each message has its own id; with the history off nothing is written.
        Prefs.setBool(137, false);
        Phone.key(Phone.FIRE);
        box().setString("second");
        Phone.command("O0");
        byte[] second = bob.await(4, 7);
        assertEquals("second", text(second));
        assertFalse(ByteBuffer.wrap(sent, 10, 8).getLong() == ByteBuffer.wrap(second, 10, 8).getLong());
        assertEquals(record, history("100002"));
    }

    /** Ticks or clears "utf8in" and "utf8out" on their settings page and saves it. */
    static void encodings(boolean in, boolean out) {
        ImageBank.showMain();
        ChoiceGroup choice = (ChoiceGroup) OfflineTest.page("m3").get(1);
        choice.setSelectedIndex(3, in);
        choice.setSelectedIndex(4, out);
        Phone.command("K0");
    }

    /** Alice writes the text to Bob from his menu ("Y3"); the message Bob gets. */
    static byte[] toBob(String text) throws Exception {
        contactMenu("100002");
        OfflineTest.choose("Y3");
        box().setString(text);
        Phone.command("O0");
        return bob.await(4, 7);
    }

    /** Bob sends Alice's message body back to her; the last line of his chat, opened to read it. */
    static String echo(byte[] snac) throws Exception {
        ImageBank.showMain();
        int unread = ImageBank.getCount();
        bob.snac(4, 6, OscarServer.concat(new byte[8], new byte[] { 0, 1, 6 }, "100001".getBytes(), OscarServer.tlv(2, OscarServer.findTlv(snac, 25 + snac[20], 2))));
        OnlineTest.waitFor(() -> ImageBank.getCount() > unread);
        ImageBank.findContact("100002").activate();
        assertEquals(unread, ImageBank.getCount());
        String chat = ContactStore.lookup("100002");
        return chat.substring(chat.lastIndexOf('\n') + 1);
    }

    @Test
    public void encodingSettingsDecideHowTextIsSentAndRead() throws Exception {
        String text = "Gr\u00FC\u00DFe";
        // "utf8out" clear: UCS-2 with charset 2, which reaches the other client intact.
        encodings(false, false);
        byte[] sent = toBob(text);
        assertEquals(2, OscarServer.findTlv(OscarServer.findTlv(sent, 25 + sent[20], 2), 0, 0x0101)[1]);
        assertEquals(text, text(sent));
        assertEquals(text, echo(sent));
        // "utf8out" ticked: UTF-8, read intact with "utf8in" ticked and one byte a character without.
        encodings(true, true);
        sent = toBob(text);
        assertEquals(text, text(sent));
        assertEquals(text, echo(sent));
        encodings(false, true);
        assertEquals(new String(text.getBytes("UTF-8"), "ISO-8859-1"), echo(sent));
    }

    @Test
    public void receivedMessageIsCountedAndItsChatShown() throws Exception {
        Prefs.setBool(137, true);
        OscarPeer carol = new OscarPeer(OnlineTest.port, "100003", "secret3");
        try {
            ImageBank.showMain();
            message(bob, "hi alice");
            OnlineTest.waitFor(() -> ImageBank.getCount() == 1);
            // Exit tells of the unread message.
            OfflineTest.mainMenu("X1");
            assertTrue(((javax.microedition.lcdui.StringItem) ((javax.microedition.lcdui.Form) Phone.current()).get(0)).getText().endsWith("o0"));
            ImageBank.showMain();
            assertTrue(history("100002").matches(".*0 Bob -?\\d+ hi alice;"));

            // While the keys are locked the lock screen counts the message.
            OfflineTest.mainMenu("E2");
            message(carol, "from carol");
            OnlineTest.waitFor(() -> ImageBank.getCount() == 2);
            assertTrue(StatusCanvas.isRunning());
            java.lang.reflect.Field shown = StatusCanvas.class.getDeclaredField("activity");
            shown.setAccessible(true);
            assertEquals(1, shown.getInt(null));
            Phone.hold('#', 1200);

            // Fire on Bob opens his chat: read.
            ImageBank.showMain();
            while (!"100002".equals(MIP.selectedContactId)) {
                Phone.key(Phone.DOWN);
            }
            Phone.key(Phone.FIRE);
            assertTrue(ContactStore.lookup("100002").endsWith("\nhi alice"));
            assertEquals("Bob", OfflineTest.screen().getLabel());
            assertEquals(1, ImageBank.getCount());
            // Right and left go through the open chats.
            Phone.key(Phone.RIGHT);
            assertEquals("Carol", OfflineTest.screen().getLabel());
            assertEquals(0, ImageBank.getCount());
            Phone.key(Phone.LEFT);
            assertEquals("Bob", OfflineTest.screen().getLabel());
            // Fire replies.
            Phone.key(Phone.FIRE);
            assertEquals("Y2 - Bob", box().getTitle());
            Phone.command("I0");
            assertEquals("Bob", OfflineTest.screen().getLabel());
        } finally {
            carol.close();
        }
    }

    @Test
    public void textToolsCopyQuotePasteAndInsert() throws Exception {
        fromBobToMenu("line one\nline two");
        OfflineTest.choose("y0");
        assertEquals("100002", MainController.getLogText());

        ContactStore.reopen(ImageBank.findContact("100002"));
        // In the chat the contact menu offers the chat's tools.
        Phone.key(Phone.SOFT_RIGHT);
        OfflineTest.choose("x1");
        assertEquals(ContactStore.lookup("100002"), MainController.getLogText());
        Phone.key(Phone.SOFT_RIGHT);
        OfflineTest.choose("w1");
        assertEquals("line one\nline two", MainController.getLogText());
        Phone.key(Phone.SOFT_RIGHT);
        OfflineTest.choose("O");
        assertTrue(MainController.getLogText().matches(">\\S+ \\S+ \\(Bob\\)\n>line one\n>line two"));

        // Paste, then insert a picked line at the caret saved before.
        Phone.key(Phone.SOFT_RIGHT);
        OfflineTest.choose("95");
        TextBox box = box();
        assertEquals(MainController.getLogText(), box.getString());
        box.setString("ab");
        int caret = box.getCaretPosition();
        Phone.command("w2");
        Phone.select(1);
        assertEquals("ab".substring(0, caret) + ">line one " + "ab".substring(caret), box.getString());
        assertSame(box, Phone.current());
        Phone.command("p1");
        assertEquals("", box.getString());
        Phone.command("I0");

        // The info view's menu copies its focused line or all of it.
        contactMenu("100002");
        OfflineTest.choose("u2");
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("w1 y1", OfflineTest.labels());
        OfflineTest.choose("y1");
        assertEquals("[100002]\n" + ((ChatView) OfflineTest.screen()).getText(0, true), MainController.getLogText());
    }

    @Test
    public void chatOpensFromTheMenuAndTheHotkey() throws Exception {
        fromBobToMenu("open me");
        OfflineTest.choose("X");
        assertEquals("Bob", OfflineTest.screen().getLabel());
        assertTrue(((ChatView) OfflineTest.screen()).getText(0, true).endsWith("open me"));
        assertEquals(0, ImageBank.getCount());

        // Hotkey '0' set to code 8 opens the focused contact's chat.
        Prefs.setInt(77, 8);
        ImageBank.showMain();
        Phone.key('0');
        assertEquals("Bob", OfflineTest.screen().getLabel());
    }
}
