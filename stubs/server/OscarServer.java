/*
 * Stand-in for the instant-messaging server, which cannot be had: a small OSCAR server (FLAP
 * frames carrying SNACs) on loopback. Its accounts, their groups and contacts come from a data
 * file (accounts.txt beside this file). It checks the password at login, serves the contact list,
 * sends each user's presence to the logged-in users that have that user as a contact, and relays
 * messages (ICBM 04/06 as 04/07, acknowledged to the sender by 04/0C, or 04/01 error 4 when the
 * receiver is offline; answers 04/0B) and authorization requests (13/18 as 13/19) and
 * replies (13/1A as 13/1B) between logged-in users. It stores and serves the users' info and
 * searches it (ICQ meta requests, family 0x15), and makes the changes of the contact lists (13/08
 * add, 13/09 update, 13/0A delete; 13/0E answers a result per item, then the presence of each
 * contact added follows).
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
        /** The info fields by TLV id: 0x136 the UIN, 0x154 the nick, the others from "info" lines. */
        final Map<Integer, String> info = new LinkedHashMap<>();
        byte[] dcInfo;
        long onlineSince;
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
                    user.info.put(0x136, user.uin);
                    user.info.put(0x154, user.nick);
                    users.put(user.uin, user);
                } else if (words[0].equals("info")) {
                    user.info.put(Integer.parseInt(words[1]), line.trim().split("\\s+", 3)[2]);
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
                    account.onlineSince = System.currentTimeMillis() / 1000;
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
                // Own status: TLV 6 the status, 0x1D the Xtraz (kind, x-status, title, description),
                // 0xCA the privacy.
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
                if ((value = findTlv(snac, 10, 0x0C)) != null) {
                    user.dcInfo = value;
                }
                if (ready) {
                    announce(user);
                }
            } else if (family == 0x15 && subtype == 2) {
                handleMeta(findTlv(snac, 10, 1), snac);
            } else if (family == 0x13 && subtype >= 8 && subtype <= 0x0A) {
                ByteArrayOutputStream results = new ByteArrayOutputStream();
                List<User> added = new ArrayList<>();
                for (int offset = 10; offset + 10 <= snac.length; ) {
                    int length = word(snac, offset);
                    String name = new String(snac, offset + 2, length, "UTF-8");
                    offset += 2 + length;
                    int end = offset + 8 + word(snac, offset + 6);
                    int result = change(subtype, name, word(snac, offset), word(snac, offset + 4));
                    results.write(result >> 8);
                    results.write(result);
                    if (subtype == 8 && word(snac, offset + 4) == 0 && result == 0) {
                        added.add(users.get(name));
                    }
                    offset = end;
                }
                sendSnac(0x13, 0x0E, requestId(snac), results.toByteArray());
                // The presence of the contacts added follows the answer.
                for (User other : added) {
                    sendPresence(other);
                }
            } else if (family == 0x13 && (subtype == 4 || subtype == 5)) {
                sendRoster();
            } else if (family == 4 && (subtype == 6 || subtype == 0x0B)) {
                // Cookie (8 bytes), channel, then the UIN: the receiver gets the sender's UIN there.
                if (!relay(snac, 20, subtype == 6 ? 7 : 0x0B, subtype == 6 ? new byte[4] : new byte[0]) && subtype == 6) {
                    sendSnac(4, 1, requestId(snac), new byte[] { 0, 4 });
                } else if (subtype == 6) {
                    // Handed on: the sender gets the acknowledgement with the cookie, channel and UIN.
                    sendSnac(4, 0x0C, requestId(snac), java.util.Arrays.copyOfRange(snac, 10, 21 + snac[20]));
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
         * An ICQ meta request (little-endian: length, UIN, type 0x07D0, sequence, subtype, data):
         * 0x0C3A stores the info TLVs sent, 0x04B2 asks for the info of a UIN (a dword), 0x055F
         * searches for the users whose info has each TLV sent. The answers (type 0x07DA) carry the
         * request's subtype (0x01A4 for each user found, 0x01AE after the last), a result byte (0x0A
         * done, 0x14 not found) and the info TLVs.
         */
        private void handleMeta(byte[] meta, byte[] snac) throws IOException {
            int sequence = le(meta, 8, 2);
            int kind = le(meta, 10, 2);
            synchronized (users) {
                if (kind == 0x0C3A) {
                    for (int offset = 12; offset + 4 <= meta.length; offset += 4 + le(meta, offset + 2, 2)) {
                        int id = le(meta, offset, 2);
                        if (id != 0x136) {
                            user.info.put(id, new String(meta, offset + 4, le(meta, offset + 2, 2), "UTF-8"));
                        }
                    }
                    user.nick = user.info.get(0x154);
                    sendMeta(snac, sequence, kind, user.info);
                } else if (kind == 0x04B2) {
                    User other = users.get(Long.toString(le(meta, 12, 4) & 0xFFFFFFFFL));
                    sendMeta(snac, sequence, kind, other == null ? null : other.info);
                } else if (kind == 0x055F) {
                    for (User other : users.values()) {
                        boolean found = true;
                        for (int offset = 12; offset + 4 <= meta.length; offset += 4 + le(meta, offset + 2, 2)) {
                            String value = new String(meta, offset + 4, le(meta, offset + 2, 2), "UTF-8");
                            found &= value.length() == 0 || value.equalsIgnoreCase(other.info.get(le(meta, offset, 2)));
                        }
                        if (found) {
                            sendMeta(snac, sequence, 0x01A4, other.info);
                        }
                    }
                    sendMeta(snac, sequence, 0x01AE, new LinkedHashMap<>());
                }
            }
        }

        private void sendMeta(byte[] snac, int sequence, int kind, Map<Integer, String> fields) throws IOException {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            writeLe(data, 0, 2);
            writeLe(data, Long.parseLong(user.uin), 4);
            writeLe(data, 0x07DA, 2);
            writeLe(data, sequence, 2);
            writeLe(data, kind, 2);
            data.write(fields == null ? 0x14 : 0x0A);
            if (fields != null) {
                for (Map.Entry<Integer, String> field : fields.entrySet()) {
                    byte[] text = field.getValue().getBytes("UTF-8");
                    writeLe(data, field.getKey(), 2);
                    writeLe(data, text.length, 2);
                    data.write(text, 0, text.length);
                }
            }
            byte[] meta = data.toByteArray();
            meta[0] = (byte) (meta.length - 2);
            meta[1] = (byte) ((meta.length - 2) >> 8);
            sendSnac(0x15, 3, requestId(snac), tlv(1, meta));
        }

        /**
         * Adds (8), updates (9) or deletes (0x0A) an item of the contact list: a group (type 1, by
         * its id; its name is the new one) or a contact (type 0, by UIN; update moves it to the
         * group). 0 is done, 2 not found, 0x0A already there, 0x0C a group that is not empty.
         */
        private int change(int subtype, String name, int groupId, int type) {
            synchronized (users) {
                List<String[]> items = type == 1 ? user.groups : user.contacts;
                String key = type == 1 ? Integer.toString(groupId) : name;
                String[] item = null;
                for (String[] each : items) {
                    item = each[type == 1 ? 0 : 1].equals(key) ? each : item;
                }
                if (subtype == 8) {
                    if (item != null) {
                        return 0x0A;
                    }
                    if (type == 0 && !users.containsKey(name)) {
                        return 2;
                    }
                    items.add(type == 1 ? new String[] { key, name } : new String[] { Integer.toString(groupId), name });
                    return 0;
                }
                if (item == null) {
                    return 2;
                }
                if (subtype == 9) {
                    item[type == 1 ? 1 : 0] = type == 1 ? name : Integer.toString(groupId);
                    return 0;
                }
                for (String[] contact : user.contacts) {
                    if (type == 1 && contact[0].equals(key)) {
                        return 0x0C;
                    }
                }
                items.remove(item);
                return 0;
            }
        }

        /**
         * Sends the SNAC on to the UIN that stands at offset (a length byte, then the UIN), with
         * this user's UIN and then extra in its place. False when that user is offline.
         */
        private boolean relay(byte[] snac, int offset, int subtype, byte[] extra) throws IOException {
            int length = snac[offset];
            User target;
            synchronized (users) {
                target = users.get(new String(snac, offset + 1, length, "UTF-8"));
            }
            byte[] head = java.util.Arrays.copyOfRange(snac, 10, offset);
            if (target == null || !target.isOnline()) {
                return false;
            }
            byte[] uin = user.uin.getBytes("UTF-8");
            target.session.sendSnac(snac[1], subtype, 0, concat(head, new byte[] { (byte) uin.length }, uin, extra,
                    java.util.Arrays.copyOfRange(snac, offset + 1 + length, snac.length)));
            return true;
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
                    // Status, Xtraz, online since, seconds online, external IP, and the direct
                    // connection info the user sent.
                    byte[] status = { 0, 0, (byte) (other.status >> 8), (byte) other.status };
                    long now = System.currentTimeMillis() / 1000;
                    byte[] tlvs = concat(tlv(6, status), tlv(0x1D, other.xStatus), tlv(3, dword(other.onlineSince)),
                            tlv(0x0F, dword(now - other.onlineSince)), tlv(0x0A, other.session.socket.getInetAddress().getAddress()));
                    int count = 5;
                    if (other.dcInfo != null) {
                        tlvs = concat(tlvs, tlv(0x0C, other.dcInfo));
                        count++;
                    }
                    sendSnac(3, 0x0B, 0, concat(head, new byte[] { 0, 0, 0, (byte) count }, tlvs));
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

    static int word(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    static long requestId(byte[] snac) {
        return (long) word(snac, 6) << 16 | word(snac, 8);
    }

    static byte[] dword(long value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    /** A little-endian number of that many bytes. */
    static int le(byte[] data, int offset, int bytes) {
        int value = 0;
        for (int i = bytes - 1; i >= 0; i--) {
            value = value << 8 | data[offset + i] & 0xFF;
        }
        return value;
    }

    static void writeLe(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (i << 3)));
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
