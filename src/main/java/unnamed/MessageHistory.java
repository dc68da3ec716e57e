package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The message history in the "history" RecordStore, a record a message: the contact's UIN, the
 * direction (1 sent, 0 received), the label of the sender, the message id and the text. The
 * callers write it while pref 137 is on.
 */
public final class MessageHistory {
    private static RecordStore store;

    private static RecordStore open() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("history", true);
        }
        return store;
    }

    public static synchronized void add(String uin, String text, byte direction, String label, long messageId) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(uin);
            out.writeByte(direction);
            out.writeUTF(label);
            out.writeLong(messageId);
            out.writeUTF(text);
            byte[] data = bytes.toByteArray();
            open().addRecord(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("history: " + e);
        }
    }

    /** Deletes the messages of the contact with that UIN. */
    public static synchronized void clear(String uin) {
        try {
            RecordEnumeration records = open().enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(uin)) {
                    store.deleteRecord(id);
                }
            }
            records.destroy();
        } catch (Exception e) {
            System.out.println("history: " + e);
        }
    }

    /** Closes the store; the next message opens it again. */
    public static synchronized void reset() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        store = null;
    }
}
