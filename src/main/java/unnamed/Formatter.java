package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Byte and text utilities: writing numbers into packets, and times, dates and numbers as text.
 */
public final class Formatter {
    private static int lastId;
    private static String[] ownInfo = newFields();
    /**
     * The info slots and the ICQ meta TLV ids they go under: nick, first and last name, e-mail,
     * gender, home city, home page, notes.
     */
    static final int[] INFO_IDS = { 1, 0x154, 37, 0x140, 38, 0x14A, 3, 0x15E, 11, 0x17C, 4, 0x190, 13, 0x213, 22, 0x258 };

    public static void writeByte(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    /** Two bytes, high byte first. */
    public static void writeShort(byte[] data, int offset, int value) {
        writeWord(data, offset, value, true);
    }

    public static void writeWord(byte[] data, int offset, int value, boolean bigEndian) {
        data[offset + (bigEndian ? 0 : 1)] = (byte) (value >> 8);
        data[offset + (bigEndian ? 1 : 0)] = (byte) value;
    }

    /** The low four bytes of value. */
    public static void writeLong(byte[] data, int offset, long value, boolean bigEndian) {
        for (int i = 0; i < 4; i++) {
            data[offset + (bigEndian ? 3 - i : i)] = (byte) (value >> (i << 3));
        }
    }

    public static void writeInt32(byte[] data, int offset, long value) {
        writeLong(data, offset, value, true);
    }

    public static byte[] toBytes(String text) {
        return toBytes(text, "UTF-8");
    }

    public static byte[] toBytes(String text, String encoding) {
        try {
            return text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /** XML escaping of &, < and >. */
    public static String encode(String text) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&') {
                buffer.append("&amp;");
            } else if (ch == '<') {
                buffer.append("&lt;");
            } else if (ch == '>') {
                buffer.append("&gt;");
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /** The text that encode escaped: &amp;, &lt; and &gt; back to &, < and >. */
    public static String decode(String text) {
        String[] entities = { "&lt;", "&gt;", "&amp;" };
        for (int i = 0; i < entities.length; i++) {
            for (int at = 0; (at = text.indexOf(entities[i], at)) >= 0; at++) {
                text = text.substring(0, at) + "<>&".charAt(i) + text.substring(at + entities[i].length());
            }
        }
        return text;
    }

    /** Request ids run from 1 to 65535 and then start again. */
    public static synchronized int nextId() {
        lastId = lastId % 65535 + 1;
        return lastId;
    }

    /** A number typed by the user; anything that is not one gives 0. */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int fromText(String text) {
        return parseInt(text);
    }

    public static String toText(int value) {
        return Integer.toString(value);
    }

    /**
     * Seconds since 1970. Unless gmt, the time zone (pref 87) and the clock correction (pref 90)
     * are added, in hours.
     */
    public static long currentTime(boolean gmt) {
        long time = System.currentTimeMillis() / 1000L;
        if (!gmt) {
            time += (Prefs.getInt(87) + Prefs.getInt(90)) * 3600L;
        }
        return time;
    }

    /**
     * Seconds since 1970 as { second, minute, hour, day, month, year }, month from 1.
     */
    public static int[] split(long time) {
        long days = time / 86400L;
        int rest = (int) (time % 86400L);
        // Civil date from the day count (days since 1970-01-01).
        long z = days + 719468L;
        long era = z / 146097L;
        long dayOfEra = z - era * 146097L;
        long yearOfEra = (dayOfEra - dayOfEra / 1460L + dayOfEra / 36524L - dayOfEra / 146096L) / 365L;
        long dayOfYear = dayOfEra - (365L * yearOfEra + yearOfEra / 4L - yearOfEra / 100L);
        long mp = (5L * dayOfYear + 2L) / 153L;
        int day = (int) (dayOfYear - (153L * mp + 2L) / 5L + 1L);
        int month = (int) (mp < 10L ? mp + 3L : mp - 9L);
        int year = (int) (yearOfEra + era * 400L + (month <= 2 ? 1L : 0L));
        return new int[] { rest % 60, rest / 60 % 60, rest / 3600, day, month, year };
    }

    private static String twoDigits(int value) {
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * The local time as "h:mm", or "hh:mm" unless compact; seconds are added when asked.
     */
    public static String formatClock(boolean compact, boolean seconds) {
        int[] time = split(currentTime(false));
        String text = (compact ? String.valueOf(time[2]) : twoDigits(time[2])) + ":" + twoDigits(time[1]);
        return seconds ? text + ":" + twoDigits(time[0]) : text;
    }

    /** Today's local date as "dd.mm.yyyy". */
    public static String formatDate() {
        return formatDate(false, currentTime(false), false);
    }

    public static String formatDate(boolean gmt, long time, boolean withTime) {
        int[] t = split(gmt ? time : time + (Prefs.getInt(87) + Prefs.getInt(90)) * 3600L);
        String text = twoDigits(t[3]) + "." + twoDigits(t[4]) + "." + t[5];
        return withTime ? text + " " + twoDigits(t[2]) + ":" + twoDigits(t[1]) : text;
    }

    /** Seconds as "d h:mm:ss", the days left out when there are none. */
    public static String formatDuration(long seconds) {
        String text = (seconds / 3600L % 24L) + ":" + twoDigits((int) (seconds / 60L % 60L)) + ":" + twoDigits((int) (seconds % 60L));
        return seconds >= 86400L ? (seconds / 86400L) + " " + text : text;
    }

    public static String formatIp(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /** The 40 info fields, empty; the gender (11) is the first of the editor's choices. */
    public static String[] newFields() {
        String[] fields = new String[40];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = i == 11 ? typeName(1) : "";
        }
        return fields;
    }

    /** The own info as last received from the server. */
    public static String[] getOwnInfo() {
        return ownInfo;
    }

    /** The gender as the info fields keep it: the number as text. */
    public static String typeName(int type) {
        return Integer.toString(type);
    }

    /**
     * The head of an ICQ meta request of that type: a word for its length (metaPacket fills it),
     * the own UIN, 0x07D0, a sequence number and the type.
     */
    public static void writeHeader(ByteArrayOutputStream out, int type, boolean bigEndian) {
        byte[] data = new byte[12];
        writeLong(data, 2, parseInt(Prefs.getString(254)), bigEndian);
        writeWord(data, 6, 0x07D0, bigEndian);
        writeWord(data, 8, nextId(), bigEndian);
        writeWord(data, 10, type, bigEndian);
        out.write(data, 0, 12);
    }

    /** A field as its id, the length of its text and the text. */
    public static void writeField(int id, ByteArrayOutputStream out, String value, boolean bigEndian) {
        byte[] text = toBytes(value == null ? "" : value);
        byte[] data = new byte[4];
        writeWord(data, 0, id, bigEndian);
        writeWord(data, 2, text.length, bigEndian);
        out.write(data, 0, 4);
        out.write(text, 0, text.length);
    }

    /** SNAC 15/02 with the meta request in TLV 1, its length word filled in. */
    static Packet metaPacket(ByteArrayOutputStream out, long requestId) {
        byte[] meta = out.toByteArray();
        writeWord(meta, 0, meta.length - 2, false);
        byte[] head = new byte[4];
        writeShort(head, 0, 1);
        writeShort(head, 2, meta.length);
        return new Packet(0x15, 2, requestId, head, meta);
    }

    /**
     * Reads the info of a meta answer (SNAC 15/03: result 0x0A at 12, then little-endian TLVs)
     * into the slots of fields; the name (2) is the first and last name (37, 38). The info of the
     * own UIN becomes the own info.
     */
    static void readInfo(Packet packet, String[] fields) {
        byte[] meta = Applier.findTlv(packet.data, 0, 1, packet.data.length);
        for (int offset = 13; meta[12] == 0x0A && offset + 4 <= meta.length; offset += 4 + readLe(meta, offset + 2)) {
            for (int i = 0; i < INFO_IDS.length; i += 2) {
                if (INFO_IDS[i + 1] == readLe(meta, offset)) {
                    fields[INFO_IDS[i]] = Applier.readText(meta, offset + 4, readLe(meta, offset + 2));
                }
            }
        }
        if (fields[37] != null || fields[38] != null) {
            fields[2] = ((fields[37] == null ? "" : fields[37]) + " " + (fields[38] == null ? "" : fields[38])).trim();
        }
        if (Prefs.getString(254).equals(fields[36])) {
            ownInfo = newFields();
            for (int i = 0; i < fields.length; i++) {
                ownInfo[i] = fields[i] == null ? ownInfo[i] : fields[i];
            }
        }
    }

    /** Two bytes, low byte first. */
    static int readLe(byte[] data, int offset) {
        return (data[offset + 1] & 0xFF) << 8 | data[offset] & 0xFF;
    }
}
