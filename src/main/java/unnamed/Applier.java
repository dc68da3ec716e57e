package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import midlettocoreletlib.lcdui.Alert;
import midlettocoreletlib.lcdui.AlertType;

import mip.MIP;

/**
 * The connection to the server and its queues of tasks and packets. It speaks OSCAR: FLAP frames
 * (0x2A, channel, sequence, length) carrying SNACs (family, subtype, flags, request id, data).
 * Packets wait in the queue until the login is through; the tasks that expect an answer are
 * offered every incoming SNAC, and the contact list takes the roster and the presence.
 */
public final class Applier implements Runnable {
    /** The connection mode (pref 91), taken when the connection starts. */
    public static int mode;
    /** The packets waiting to be sent. */
    public static final Applier queue = new Applier();
    /** The XOR key of the password in the login frame. */
    private static final int[] ROAST = { 0xF3, 0x26, 0x81, 0xC4, 0x39, 0x86, 0xDB, 0x92, 0x71, 0xA3, 0xB9, 0xE6, 0x53, 0x7A, 0x95, 0x7C };
    private static boolean connected;
    private static boolean connecting;
    private static StreamConnection connection;
    private static DataOutputStream out;
    private static int sequence;
    private static Vector tasks = new Vector();
    private Vector packets = new Vector();

    /** Sends the packet once logged in; until then it waits in the queue. */
    public void enqueue(Packet packet) {
        synchronized (packets) {
            packets.addElement(packet);
        }
        if (connected) {
            flush();
        }
    }

    private void flush() {
        while (true) {
            Packet packet;
            synchronized (packets) {
                if (packets.isEmpty()) {
                    return;
                }
                packet = (Packet) packets.elementAt(0);
                packets.removeElementAt(0);
            }
            try {
                byte[] snac = new byte[10 + packet.head.length + packet.data.length];
                Formatter.writeShort(snac, 0, packet.family);
                Formatter.writeShort(snac, 2, packet.subtype);
                Formatter.writeInt32(snac, 6, packet.requestId);
                System.arraycopy(packet.head, 0, snac, 10, packet.head.length);
                System.arraycopy(packet.data, 0, snac, 10 + packet.head.length, packet.data.length);
                writeFlap(out, 2, snac);
            } catch (Exception e) {
                return;
            }
        }
    }

    private static synchronized void writeFlap(DataOutputStream stream, int channel, byte[] data) throws IOException {
        stream.writeByte(0x2A);
        stream.writeByte(channel);
        stream.writeShort(++sequence & 0xFFFF);
        stream.writeShort(data.length);
        stream.write(data);
        stream.flush();
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void send(Task task) {
        if (!connected) {
            throw new AppException("not connected", false);
        }
        if (task.expectsAnswer) {
            tasks.addElement(task);
        }
        task.sendPacket();
    }

    /**
     * Logs in with the account chosen on the accounts page (pref 86) at the host and port of the
     * connection page (prefs 1 and 2), showing the progress until the contact list arrives.
     */
    public static void start() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        StatusCanvas.showTask("u1", new Task(false, false) {
            public boolean isDone() {
                return !connecting;
            }
        }, true);
        new Thread(queue).start();
    }

    public void run() {
        StreamConnection own = null;
        try {
            own = (StreamConnection) Connector.open("socket://" + Prefs.getString(1) + ":" + Prefs.getString(2));
            connection = own;
            DataInputStream in = own.openDataInputStream();
            out = own.openDataOutputStream();
            sequence = 0;
            readFlap(in);
            byte[] password = Formatter.toBytes(Prefs.getString(Prefs.keys[(Prefs.getInt(86) << 1) + 1]));
            for (int i = 0; i < password.length; i++) {
                password[i] ^= ROAST[i % ROAST.length];
            }
            ByteArrayOutputStream login = new ByteArrayOutputStream();
            login.write(new byte[] { 0, 0, 0, 1 });
            writeTlv(login, 1, Formatter.toBytes(Prefs.getString(254)));
            writeTlv(login, 2, password);
            writeFlap(out, 1, login.toByteArray());
            while (connection == own) {
                int channel = readFlap(in);
                byte[] data = frame;
                if (channel == 4) {
                    byte[] error = findTlv(data, 0, 8, data.length);
                    throw new AppException("login error " + (error == null ? 0 : error[1]), true);
                }
                if (channel != 2 || data.length < 10) {
                    continue;
                }
                Packet packet = new Packet(readWord(data, 0), readWord(data, 2), readWord(data, 6) << 16 | readWord(data, 8), new byte[0], new byte[data.length - 10]);
                System.arraycopy(data, 10, packet.data, 0, packet.data.length);
                if (packet.family == 1 && packet.subtype == 3) {
                    // The server took the login: own status, the roster, then ready.
                    connected = true;
                    queue.packets.insertElementAt(new Packet(1, 2, 0, new byte[0], new byte[0]), 0);
                    queue.packets.insertElementAt(new Packet(0x13, 4, 0, new byte[0], new byte[0]), 0);
                    queue.packets.insertElementAt(statusPacket(Prefs.getInt(94)), 0);
                    queue.flush();
                }
                receive(packet);
                if (packet.family == 0x13 && packet.subtype == 6) {
                    connecting = false;
                }
            }
        } catch (Exception e) {
            if (own == null || connection == own) {
                stop();
                ImageBank.dispose();
                ImageBank.showMain();
                AppException.report(e instanceof AppException ? (AppException) e : new AppException(e.toString(), true));
            }
        } finally {
            connecting = false;
        }
    }

    private static byte[] frame;

    private static int readFlap(DataInputStream in) throws IOException {
        if (in.readByte() != 0x2A) {
            throw new IOException("FLAP");
        }
        int channel = in.readByte();
        in.readShort();
        frame = new byte[in.readUnsignedShort()];
        in.readFully(frame);
        return channel;
    }

    /**
     * Offers the packet to the waiting tasks, then hands the roster (13/06) and the presence
     * (03/0B online, 03/0C offline) to the contact list, takes the authorization requests and
     * replies (13/19, 13/1B), answers x-status queries (04/07 channel 2) and shows the answers
     * (04/0B).
     */
    static void receive(Packet packet) {
        for (int i = tasks.size() - 1; i >= 0; i--) {
            Task task = (Task) tasks.elementAt(i);
            boolean accepted = task.accepts(packet);
            if (task.isDone()) {
                tasks.removeElement(task);
            }
            if (accepted) {
                return;
            }
        }
        byte[] data = packet.data;
        if (packet.family == 0x13 && packet.subtype == 6) {
            int offset = 3;
            for (int count = readWord(data, 1); count > 0; count--) {
                String name = readText(data, offset + 2, readWord(data, offset));
                offset += 2 + readWord(data, offset);
                int groupId = readWord(data, offset);
                int type = readWord(data, offset + 4);
                int end = offset + 8 + readWord(data, offset + 6);
                if (type == 1 && groupId != 0) {
                    ImageBank.add(new Account(groupId, name));
                } else if (type == 0) {
                    byte[] nick = findTlv(data, offset + 8, 0x131, end);
                    Contact contact = new Contact(name, nick == null ? name : readText(nick, 0, nick.length));
                    contact.setInt(193, groupId);
                    contact.setInt(72, findTlv(data, offset + 8, 0x66, end) == null ? 0 : 2);
                    contact.setInt(192, -1);
                    ImageBank.add(contact);
                }
                offset = end;
            }
            ImageBank.reload(false);
        } else if (packet.family == 3 && (packet.subtype == 0x0B || packet.subtype == 0x0C)) {
            Contact contact = ImageBank.findContact(readText(data, 1, data[0]));
            if (contact == null) {
                return;
            }
            byte[] status = findTlv(data, data[0] + 5, 6, data.length);
            byte[] xStatus = findTlv(data, data[0] + 5, 0x1D, data.length);
            contact.setInt(192, packet.subtype == 0x0C ? -1 : status == null ? 0 : readWord(status, 2));
            contact.setInt(197, xStatus == null || xStatus[1] == -1 ? -1 : xStatus[1]);
            // Online since, seconds online, idle minutes, external IP; from the direct connection
            // info its internal IP, port, protocol version, and the client id and version after it.
            contact.setInt(194, presenceValue(data, 3, 0, 4));
            contact.setInt(195, presenceValue(data, 0x0F, 0, 4));
            contact.setInt(71, presenceValue(data, 4, 0, 2) * 60);
            contact.setInt(226, presenceValue(data, 0x0A, 0, 4));
            contact.setInt(225, presenceValue(data, 0x0C, 0, 4));
            contact.setInt(74, presenceValue(data, 0x0C, 4, 4));
            contact.setInt(73, presenceValue(data, 0x0C, 9, 2));
            contact.setInt(76, presenceValue(data, 0x0C, 37, 1));
            byte[] dc = findTlv(data, data[0] + 5, 0x0C, data.length);
            if (dc != null && dc.length > 38) {
                contact.setField(2, readText(dc, 38, dc.length - 38));
            }
            ImageBank.reload(false);
        } else if (packet.family == 4 && packet.subtype == 7 && readWord(data, 8) == 1) {
            // A text message: cookie (the message id), channel 1, the sender, a word of warning
            // level and one of TLV count, then TLV 2 with the text fragment (0x0101): charset 2 is
            // UCS-2 big-endian, any other UTF-8 with "utf8in" (pref 131), else one byte a character.
            String uin = readText(data, 11, data[10]);
            byte[] body = findTlv(data, 15 + data[10], 2, data.length);
            byte[] text = findTlv(body, 0, 0x0101, body.length);
            String message = readText(text, 4, text.length - 4, readWord(text, 0) == 2 ? "UTF-16BE" : Prefs.getBool(131) ? "UTF-8" : "ISO-8859-1");
            Contact contact = ImageBank.findContact(uin);
            if (contact == null) {
                // Not in the list: a temporary contact (flag 8), which the menu offers to add.
                contact = new Contact(uin, uin);
                contact.setInt(72, 8);
                contact.setInt(193, -1);
                ImageBank.add(contact);
                ImageBank.reload(false);
            }
            ContactStore.addIncoming(contact, message);
            if (Prefs.getBool(137)) {
                MessageHistory.add(uin, message, (byte) 0, contact.getField(1), (long) readWord(data, 0) << 48 | (long) readWord(data, 2) << 32 | (long) readWord(data, 4) << 16 | readWord(data, 6));
            }
        } else if (packet.family == 0x13 && (packet.subtype == 0x19 || packet.subtype == 0x1B)) {
            // An authorization request raises the count of them (field 70); a grant (flag 1)
            // ends the wait for it (flag 2).
            Contact contact = ImageBank.findContact(readText(data, 1, data[0]));
            if (contact == null) {
                return;
            }
            if (packet.subtype == 0x19) {
                contact.setInt(70, contact.getInt(70) + 1);
            } else if (data[data[0] + 1] == 1) {
                contact.setInt(72, contact.getInt(72) & ~2);
            }
            ImageBank.reload(false);
        } else if (packet.family == 4 && packet.subtype == 7 && readWord(data, 8) == 2) {
            answerXtraz(data);
        } else if (packet.family == 4 && packet.subtype == 0x0B) {
            // The answer to an x-status query: its title and description, each escaped twice.
            String text = readText(data, 0, data.length);
            Contact contact = ImageBank.findContact(readText(data, 11, data[10]));
            Alert alert = new Alert(contact == null ? readText(data, 11, data[10]) : contact.getField(1),
                    xtrazValue(text, "title") + "\n" + xtrazValue(text, "desc"), null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            MIP.display.setCurrent(alert);
        }
    }

    /** The number of that many bytes from index in the presence TLV of that type; 0 without it. */
    private static int presenceValue(byte[] data, int type, int index, int bytes) {
        byte[] value = findTlv(data, data[0] + 5, type, data.length);
        int result = 0;
        for (int i = index; value != null && i < index + bytes && i < value.length; i++) {
            result = result << 8 | value[i] & 0xFF;
        }
        return result;
    }

    /**
     * Answers an x-status query (04/07 channel 2) with 04/0B: the query's cookie, channel and
     * sender, reason 3, its message blocks up to the text (27 + 2, 14 + 2, 6 and the 84 of
     * PacketBlocks), then the own Xtraz title and description (prefs 39 and 7) as the text.
     */
    private static void answerXtraz(byte[] data) {
        int uinEnd = 11 + data[10];
        byte[] query = findTlv(data, uinEnd + 4, 5, data.length);
        byte[] blocks = query == null ? null : findTlv(query, 26, 0x2711, query.length);
        if (blocks == null || blocks.length < 135) {
            return;
        }
        byte[] text = Formatter.toBytes("<NR><RES>" + Formatter.encode("<ret event='OnRemoteNotification'><srv><id>cAwaySrv</id><val srv_id='cAwaySrv'><Root><CASXtraSetAwayMessage></CASXtraSetAwayMessage><uin>"
                + Prefs.getString(254) + "</uin><index>1</index><title>" + Formatter.encode(Prefs.getString(39)) + "</title><desc>"
                + Formatter.encode(Prefs.getString(7)) + "</desc></Root></val></srv></ret>") + "</RES></NR>");
        byte[] answer = new byte[uinEnd + 2 + 135 + 8 + text.length];
        System.arraycopy(data, 0, answer, 0, uinEnd);
        Formatter.writeShort(answer, uinEnd, 3);
        System.arraycopy(blocks, 0, answer, uinEnd + 2, 135);
        Formatter.writeWord(answer, uinEnd + 137, text.length + 4, false);
        Formatter.writeWord(answer, uinEnd + 141, text.length, false);
        System.arraycopy(text, 0, answer, uinEnd + 145, text.length);
        queue.enqueue(new Packet(4, 0x0B, 0, new byte[0], answer));
    }

    /** The text between the escaped tags of that name in an x-status answer, unescaped twice. */
    private static String xtrazValue(String text, String tag) {
        int start = text.indexOf("&lt;" + tag + "&gt;") + tag.length() + 8;
        int end = text.indexOf("&lt;/" + tag + "&gt;");
        return end < start ? "" : Formatter.decode(Formatter.decode(text.substring(start, end)));
    }

    /**
     * SNAC 01/1E with the own status (pref 192), the Xtraz (kind, x-status from pref 95 with 0xFF
     * for none, then the title (pref 39) and description (pref 7), each after a word of type 0
     * and a word of length), the privacy (pref 115) and the direct connection info: the local
     * address and port, type 4, protocol version 8, and after its 37 bytes this client's id (1)
     * and version.
     */
    private static Packet statusPacket(int kind) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int status = Prefs.getInt(192);
        writeTlv(data, 6, new byte[] { 0, 0, (byte) (status >> 8), (byte) status });
        ByteArrayOutputStream xtraz = new ByteArrayOutputStream();
        xtraz.write(kind);
        xtraz.write(Prefs.getInt(95));
        writeTlv(xtraz, 0, Formatter.toBytes(Prefs.getString(39)));
        writeTlv(xtraz, 0, Formatter.toBytes(Prefs.getString(7)));
        writeTlv(data, 0x1D, xtraz.toByteArray());
        writeTlv(data, 0xCA, new byte[] { (byte) Prefs.getInt(115) });
        try {
            SocketConnection socket = (SocketConnection) connection;
            byte[] version = Formatter.toBytes(MIP.version);
            byte[] dc = new byte[38 + version.length];
            String address = socket.getLocalAddress();
            for (int i = 0, part = 0; i < address.length(); i++) {
                char ch = address.charAt(i);
                part += ch == '.' ? 1 : 0;
                dc[part] = (byte) (ch >= '0' && ch <= '9' ? (dc[part] & 0xFF) * 10 + ch - '0' : dc[part]);
            }
            Formatter.writeInt32(dc, 4, socket.getLocalPort());
            dc[8] = 4;
            Formatter.writeShort(dc, 9, 8);
            dc[37] = 1;
            System.arraycopy(version, 0, dc, 38, version.length);
            writeTlv(data, 0x0C, dc);
        } catch (Exception e) {
        }
        return new Packet(1, 0x1E, 0, new byte[0], data.toByteArray());
    }

    private static void writeTlv(ByteArrayOutputStream out, int type, byte[] value) {
        byte[] head = new byte[4];
        Formatter.writeShort(head, 0, type);
        Formatter.writeShort(head, 2, value.length);
        out.write(head, 0, 4);
        out.write(value, 0, value.length);
    }

    /** The value of the first TLV of that type between offset and end, or null. */
    static byte[] findTlv(byte[] data, int offset, int type, int end) {
        while (offset + 4 <= end) {
            int length = readWord(data, offset + 2);
            if (readWord(data, offset) == type) {
                byte[] value = new byte[length];
                System.arraycopy(data, offset + 4, value, 0, length);
                return value;
            }
            offset += 4 + length;
        }
        return null;
    }

    static int readWord(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    static String readText(byte[] data, int offset, int length) {
        return readText(data, offset, length, "UTF-8");
    }

    static String readText(byte[] data, int offset, int length, String encoding) {
        try {
            return new String(data, offset, length, encoding);
        } catch (IOException e) {
            return new String(data, offset, length);
        }
    }

    /** Closes the connection; the list is emptied by the caller. */
    public static void stop() {
        StreamConnection own = connection;
        connection = null;
        connected = false;
        tasks.removeAllElements();
        synchronized (queue.packets) {
            queue.packets.removeAllElements();
        }
        if (own != null) {
            try {
                own.close();
            } catch (IOException e) {
            }
        }
    }

    /** The name of the client with that id. */
    public static String describe(byte id) {
        return id > 0 && id <= 11 ? MainController.getClientName(id - 1) : Integer.toString(id);
    }

    /**
     * Deletes the contact on the server, the progress shown until the list shows it; true when
     * that was asked, false when it could not be (offline).
     */
    public static boolean delete(Contact contact) {
        return sendShown(new SendTask(contact, 2));
    }

    /** Sends the task and shows its progress until it is done; false, with the error shown, when offline. */
    static boolean sendShown(Task task) {
        try {
            send(task);
        } catch (AppException e) {
            AppException.report(e);
            return false;
        }
        StatusCanvas.showTask("Q4", task, false);
        return true;
    }

    /**
     * Nothing to apply: the running connection holds no value of the page that saves with this
     * call; the encodings (prefs 131 and 132) are read for each message.
     */
    public static void apply(boolean typeChanged, boolean timeoutReused) {
    }

    /** Publishes the own status, x-status and privacy with that Xtraz kind (pref 94). */
    public static void sendStatus(int kind) {
        queue.enqueue(statusPacket(kind));
    }
}
