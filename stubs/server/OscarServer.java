/*
 * Stand-in for the instant-messaging server, which cannot be had: a small OSCAR server (FLAP
 * frames carrying SNACs) on loopback. Its accounts, their groups and contacts come from a data
 * file (accounts.txt beside this file). It checks the password at login, serves the contact list,
 * sends each user's presence to the logged-in users that have that user as a contact, and relays
 * messages (ICBM 04/06 as 04/07, answers 04/0B) and authorization requests (13/18 as 13/19) and
 * replies (13/1A as 13/1B) between logged-in users.
 *
 *     java -cp target/classes server.OscarServer <port> [accounts file]
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OscarServer {
    /** The XOR key of the password in the login frame. */
    private static final int[] ROAST = { 0xF3, 0x26, 0x81, 0xC4, 0x39, 0x86, 0xDB, 0x92, 0x71, 0xA3, 0xB9, 0xE6, 0x53, 0x7A, 0x95, 0x7C };
    private static final Map<String, User> users = new LinkedHashMap<>();

    /** An account of the data file, with what it set since its login. */
    static final class User {
        String uin, password, nick;
        boolean needsAuth;
        final List<String[]> groups = new ArrayList<>();
        final List<String[]> contacts = new ArrayList<>();
        /** The UINs this user has authorized. */
        final List<String> granted = new ArrayList<>();
        Session session;
        int status;
        int privacy = 1;
        byte[] xStatus = { 0, (byte) 0xFF };

        boolean hasContact(String other) {
            for (String[] contact : contacts) {
                if (contact[1].equals(other)) {
                    return true;
                }
            }
            return false;
        }

        boolean isOnline() {
            return session != null && session.ready;
        }

        /** Privacy 1 and 3 show the user to all, 4 to its contacts, 2 and 5 to nobody. */
        boolean isVisibleTo(User watcher) {
            return isOnline() && (privacy == 1 || privacy == 3 || privacy == 4 && hasContact(watcher.uin));
        }
    }

    public static void main(String[] args) throws IOException {
        load(args.length > 1 ? args[1] : "stubs/server/accounts.txt");
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalSocketAddress());
        while (true) {
            new Session(server.accept()).start();
        }
    }

    private static void load(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path, java.nio.charset.StandardCharsets.UTF_8))) {
            User user = null;
            for (String line; (line = reader.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+", 5);
                if (words[0].equals("user")) {
                    user = new User();
                    user.uin = words[1];
                    user.password = words[2];
                    user.needsAuth = words[3].equals("yes");
                    user.nick = words[4];
                    users.put(user.uin, user);
                } else if (words[0].equals("group")) {
                    user.groups.add(new String[] { words[1], line.trim().split("\\s+", 3)[2] });
                } else if (words[0].equals("contact")) {
                    user.contacts.add(new String[] { words[1], words[2] });
                }
            }
        }
    }

    /** Sends the user's presence, or its absence, to every logged-in user that has it as a contact. */
    static void announce(User user) {
        synchronized (users) {
            for (User watcher : users.values()) {
                if (watcher != user && watcher.isOnline() && watcher.hasContact(user.uin)) {
                    watcher.session.sendPresence(user);
                }
            }
        }
    }

    public static byte[] tlv(int type, byte[] value) {
        byte[] result = new byte[4 + value.length];
        result[0] = (byte) (type >> 8);
        result[1] = (byte) type;
        result[2] = (byte) (value.length >> 8);
        result[3] = (byte) value.length;
        System.arraycopy(value, 0, result, 4, value.length);
        return result;
    }

    /** The value of the first TLV of that type in the chain from offset, or null. */
    public static byte[] findTlv(byte[] data, int offset, int type) {
        while (offset + 4 <= data.length) {
            int length = (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
            if (((data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF) == type) {
                byte[] value = new byte[length];
                System.arraycopy(data, offset + 4, value, 0, length);
                return value;
            }
            offset += 4 + length;
        }
        return null;
    }

    /** One client's connection. */
    static final class Session extends Thread {
        private final Socket socket;
        private DataOutputStream out;
        private int sequence;
        private int channel;
        User user;
        boolean ready;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                sendFlap(1, new byte[] { 0, 0, 0, 1 });
                byte[] login = readFlap(in);
                User account = users.get(new String(findTlv(login, 4, 1), "UTF-8"));
                byte[] password = findTlv(login, 4, 2);
                if (account == null || password == null || !account.password.equals(unroast(password))) {
                    // Error 5: wrong UIN or password.
                    sendFlap(4, concat(tlv(1, findTlv(login, 4, 1)), tlv(8, new byte[] { 0, 5 })));
                    return;
                }
                synchronized (users) {
                    if (account.session != null) {
                        account.session.socket.close();
                    }
                    account.session = this;
                    user = account;
                }
                // The families this server serves.
                sendSnac(1, 3, 0, new byte[] { 0, 1, 0, 2, 0, 3, 0, 4, 0, 0x13, 0, 0x15 });
                while (true) {
                    byte[] frame = readFlap(in);
                    if (channel == 4) {
                        return;
                    }
                    if (channel == 2 && frame.length >= 10) {
                        handle((frame[0] & 0xFF) << 8 | frame[1] & 0xFF, (frame[2] & 0xFF) << 8 | frame[3] & 0xFF, frame);
                    }
                }
            } catch (IOException e) {
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
                synchronized (users) {
                    if (user != null && user.session == this) {
                        user.session = null;
                        announce(user);
                    }
                }
            }
        }

        private void handle(int family, int subtype, byte[] snac) throws IOException {
            if (family == 1 && subtype == 0x1E) {
                // Own status: TLV 6 the status, 0x1D the Xtraz kind and x-status, 0xCA the privacy.
                byte[] value = findTlv(snac, 10, 6);
                if (value != null) {
                    user.status = (value[2] & 0xFF) << 8 | value[3] & 0xFF;
                }
                if ((value = findTlv(snac, 10, 0x1D)) != null) {
                    user.xStatus = value;
                }
                if ((value = findTlv(snac, 10, 0xCA)) != null) {
                    user.privacy = value[0];
                }
                if (ready) {
                    announce(user);
                }
            } else if (family == 0x13 && (subtype == 4 || subtype == 5)) {
                sendRoster();
            } else if (family == 4 && (subtype == 6 || subtype == 0x0B)) {
                // Cookie (8 bytes), channel, then the UIN: the receiver gets the sender's UIN there.
                byte[] head = relay(snac, 20, subtype == 6 ? 7 : 0x0B, subtype == 6 ? new byte[4] : new byte[0]);
                if (head != null && subtype == 6) {
                    sendSnac(4, 1, 0, new byte[] { 0, 4 });
                }
            } else if (family == 0x13 && (subtype == 0x18 || subtype == 0x1A)) {
                if (subtype == 0x1A && snac[11 + snac[10]] == 1) {
                    synchronized (users) {
                        user.granted.add(new String(snac, 11, snac[10], "UTF-8"));
                    }
                }
                relay(snac, 10, subtype + 1, new byte[0]);
            } else if (family == 1 && subtype == 2) {
                synchronized (users) {
                    ready = true;
                    for (String[] contact : user.contacts) {
                        User other = users.get(contact[1]);
                        if (other != null && other.isVisibleTo(user)) {
                            sendPresence(other);
                        }
                    }
                }
                announce(user);
            }
        }

        /**
         * Sends the SNAC on to the UIN that stands at offset (a length byte, then the UIN), with
         * this user's UIN and then extra in its place. Returns the SNAC's head when that user is
         * offline, else null.
         */
        private byte[] relay(byte[] snac, int offset, int subtype, byte[] extra) throws IOException {
            int length = snac[offset];
            User target;
            synchronized (users) {
                target = users.get(new String(snac, offset + 1, length, "UTF-8"));
            }
            byte[] head = java.util.Arrays.copyOfRange(snac, 10, offset);
            if (target == null || !target.isOnline()) {
                return head;
            }
            byte[] uin = user.uin.getBytes("UTF-8");
            target.session.sendSnac(snac[1], subtype, 0, concat(head, new byte[] { (byte) uin.length }, uin, extra,
                    java.util.Arrays.copyOfRange(snac, offset + 1 + length, snac.length)));
            return null;
        }

        /**
         * SNAC 13/06: version, count, then each item as name, group id, item id, type (1 group,
         * 0 contact) and TLVs (0x131 the nick, 0x66 authorization awaited), then the change time.
         */
        private void sendRoster() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream roster = new DataOutputStream(bytes);
            roster.writeByte(0);
            roster.writeShort(user.groups.size() + user.contacts.size());
            for (String[] group : user.groups) {
                writeItem(roster, group[1], Integer.parseInt(group[0]), 0, 1, new byte[0]);
            }
            for (int i = 0; i < user.contacts.size(); i++) {
                String[] contact = user.contacts.get(i);
                User other = users.get(contact[1]);
                byte[] tlvs = tlv(0x131, (other == null ? contact[1] : other.nick).getBytes("UTF-8"));
                if (other != null && other.needsAuth && !other.granted.contains(user.uin)) {
                    tlvs = concat(tlvs, tlv(0x66, new byte[0]));
                }
                writeItem(roster, contact[1], Integer.parseInt(contact[0]), i + 1, 0, tlvs);
            }
            roster.writeInt((int) (System.currentTimeMillis() / 1000));
            sendSnac(0x13, 6, 0, bytes.toByteArray());
        }

        private static void writeItem(DataOutputStream roster, String name, int groupId, int itemId, int type, byte[] tlvs) throws IOException {
            byte[] text = name.getBytes("UTF-8");
            roster.writeShort(text.length);
            roster.write(text);
            roster.writeShort(groupId);
            roster.writeShort(itemId);
            roster.writeShort(type);
            roster.writeShort(tlvs.length);
            roster.write(tlvs);
        }

        /** SNAC 03/0B with TLV 6 (status) and 0x1D (Xtraz), or 03/0C when hidden or offline. */
        void sendPresence(User other) {
            byte[] uin = other.uin.getBytes();
            byte[] head = concat(new byte[] { (byte) uin.length }, uin);
            try {
                if (other.isVisibleTo(user)) {
                    byte[] status = { 0, 0, (byte) (other.status >> 8), (byte) other.status };
                    sendSnac(3, 0x0B, 0, concat(head, new byte[] { 0, 0, 0, 2 }, tlv(6, status), tlv(0x1D, other.xStatus)));
                } else {
                    sendSnac(3, 0x0C, 0, concat(head, new byte[] { 0, 0, 0, 0 }));
                }
            } catch (IOException e) {
            }
        }

        private byte[] readFlap(DataInputStream in) throws IOException {
            if (in.readByte() != 0x2A) {
                throw new IOException("not a FLAP frame");
            }
            channel = in.readByte();
            in.readShort();
            byte[] data = new byte[in.readUnsignedShort()];
            in.readFully(data);
            return data;
        }

        synchronized void sendFlap(int flapChannel, byte[] data) throws IOException {
            out.writeByte(0x2A);
            out.writeByte(flapChannel);
            out.writeShort(++sequence);
            out.writeShort(data.length);
            out.write(data);
            out.flush();
        }

        void sendSnac(int family, int subtype, long requestId, byte[] data) throws IOException {
            byte[] head = { 0, (byte) family, 0, (byte) subtype, 0, 0,
                    (byte) (requestId >> 24), (byte) (requestId >> 16), (byte) (requestId >> 8), (byte) requestId };
            sendFlap(2, concat(head, data));
        }
    }

    static String unroast(byte[] roasted) throws IOException {
        byte[] plain = new byte[roasted.length];
        for (int i = 0; i < roasted.length; i++) {
            plain[i] = (byte) (roasted[i] ^ ROAST[i % ROAST.length]);
        }
        return new String(plain, "UTF-8");
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            result.write(part, 0, part.length);
        }
        return result.toByteArray();
    }
}
