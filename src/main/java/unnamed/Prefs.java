/*
 * Keeps every preference in a 256-slot array, each slot an Integer, Boolean or String. The getters
 * turn an empty slot or one of another type into 0, false or the empty string. The setters change
 * only memory until save writes the whole array into record 1 of the "prefs" store. That record is
 * a count, then for each set slot its id byte, a type tag and the value. load rebuilds the
 * defaults and then lays that record over them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The persistent preferences: an int, boolean or string value by id, kept in one record of the
 * "prefs" RecordStore. Ids nothing was stored under give their default.
 */
public final class Prefs {
    /** Ids of the accounts' UIN and password, alternately; five accounts. */
    public static final int[] keys = { 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
    /**
     * Returned by getString for an id that holds no string.
     */
    public static final String defaultValue = "";
    /** The open settings screen, null while the settings are closed. */
    public static SettingsScreen screen;

    /**
     * Ids index this array directly, so they must be 0 to 255; save also writes each id in one
     * byte.
     */
    private static Object[] values = new Object[256];

    private static void setDefaults() {
        // A fresh array drops every earlier value, so load starts from these defaults alone.
        values = new Object[256];
        setString(1, "localhost");
        setString(2, "5190");
        setString(3, "en");
        setBool(145, true);
        setInt(74, 10);
        setInt(95, -1);
        setInt(98, 8);
        setInt(115, 1);
        setInt(67, 50);
        setInt(69, 50);
        setInt(89, 50);
        // Colours: 114 and 116 the bars, 117 the background, 118 to 122 texts, 123 the text and
        // border, 124 the highlight.
        setInt(114, 0x3060A0);
        setInt(116, 0xA0C0E0);
        setInt(117, 0xFFFFFF);
        setInt(118, 0x000080);
        setInt(119, 0x800000);
        setInt(120, 0x004080);
        setInt(121, 0x008000);
        setInt(122, 0x808080);
        setInt(123, 0x000000);
        setInt(124, 0x80A0FF);
    }

    public static int getInt(int id) {
        Object value = values[id];
        // A slot holding another type also gives 0: slot 1 holds "localhost", so getInt(1) is 0.
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    public static boolean getBool(int id) {
        // An empty slot, or one holding an Integer or String, reads as false.
        return Boolean.TRUE.equals(values[id]);
    }

    /**
     * Id 254 is the UIN of the account chosen on the accounts page.
     */
    public static String getString(int id) {
        if (id == 254) {
            // Pref 86 is doubled to reach the UIN entry of the pair: account 2 gives keys[4], id
            // 24.
            id = keys[getInt(86) << 1];
        }
        Object value = values[id];
        return value instanceof String ? (String) value : defaultValue;
    }

    public static void setInt(int id, int value) {
        values[id] = new Integer(value);
    }

    public static void setBool(int id, boolean value) {
        values[id] = value ? Boolean.TRUE : Boolean.FALSE;
    }

    public static void setString(int id, String value) {
        values[id] = value;
    }

    /**
     * Opens a new settings screen.
     */
    public static void reset() {
        screen = new SettingsScreen();
    }

    /**
     * Reads the stored values over the defaults. A missing or unreadable store leaves the
     * defaults.
     */
    public static void load() {
        setDefaults();
        try {
            RecordStore store = RecordStore.openRecordStore("prefs", true);
            try {
                // An empty store has nothing to read; the return still passes through finally,
                // which closes the store.
                if (store.getNumRecords() == 0) {
                    return;
                }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // The count comes first, then one id, tag and value per entry, as save writes
                // them.
                for (int count = in.readUnsignedShort(); count > 0; count--) {
                    int id = in.readUnsignedByte();
                    // Any tag other than 'I' or 'B' is read as a UTF string, which covers the 'S'
                    // that save writes.
                    switch (in.readByte()) {
                        case 'I':
                            setInt(id, in.readInt());
                            break;
                        case 'B':
                            setBool(id, in.readBoolean());
                            break;
                        default:
                            setString(id, in.readUTF());
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // An error part-way through keeps the defaults plus the entries already read.
            System.out.println("prefs: " + e);
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int count = 0;
            // The count is written before the entries, so the set slots are counted in a first
            // pass.
            for (int id = 0; id < values.length; id++) {
                if (values[id] != null) {
                    count++;
                }
            }
            out.writeShort(count);
            for (int id = 0; id < values.length; id++) {
                Object value = values[id];
                if (value == null) {
                    continue;
                }
                // writeByte keeps the low 8 bits, which fits the 0 to 255 ids that load reads back
                // with readUnsignedByte.
                out.writeByte(id);
                if (value instanceof Integer) {
                    out.writeByte('I');
                    out.writeInt(((Integer) value).intValue());
                } else if (value instanceof Boolean) {
                    out.writeByte('B');
                    out.writeBoolean(((Boolean) value).booleanValue());
                } else {
                    out.writeByte('S');
                    out.writeUTF((String) value);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("prefs", true);
            try {
                // In a new store the first added record gets id 1, so every later save overwrites
                // record 1.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Errors are printed, not thrown, and the values in memory stay as they were.
            System.out.println("prefs: " + e);
        }
    }
}
