package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * A search of the users (ICQ meta request 0x055F in SNAC 15/02, little-endian) by the ids given:
 * the UIN (TLV 0x136) and the nick (0x154), an empty or missing one matching any. Each user found
 * comes as an answer 15/03 of subtype 0x01A4, and 0x01AE ends them. Then the form lists them or,
 * while it is adding, the first one is added to the form's group (SendTask).
 */
public final class ChatTask extends Task {
    private static final int[] FIELDS = { 0x136, 0x154 };
    private ChatForm form;
    private String[] ids;
    private int requestId = Formatter.nextId();
    private Vector found = new Vector();
    private boolean done;

    public ChatTask(ChatForm form, String[] ids) {
        super(true, false);
        this.form = form;
        this.ids = ids;
    }

    protected void sendPacket() {
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        Formatter.writeHeader(meta, 0x055F, false);
        for (int i = 0; i < FIELDS.length && i < ids.length; i++) {
            if (ids[i] != null) {
                Formatter.writeField(FIELDS[i], meta, ids[i], false);
            }
        }
        Applier.queue.enqueue(Formatter.metaPacket(meta, requestId));
    }

    /** Answers 15/03: the TLV 1 of the meta data, its subtype at 14, result at 16, TLVs from 17. */
    protected boolean accepts(Packet packet) {
        if (packet.family != 0x15 || packet.subtype != 3 || packet.requestId != requestId) {
            return false;
        }
        byte[] data = packet.data;
        int subtype = Formatter.readLe(data, 14);
        if (subtype == 0x01A4 && data[16] == 0x0A) {
            found.addElement(new Contact(readField(data, 0x136), readField(data, 0x154)));
        } else if (subtype == 0x01AE) {
            Contact[] users = new Contact[found.size()];
            found.copyInto(users);
            if (!form.adding) {
                form.setFound(users);
            } else if (users.length > 0) {
                Contact contact = ImageBank.findContact(users[0].getField(0));
                if (contact == null) {
                    contact = users[0];
                    contact.setInt(192, -1);
                } else if (contact.hasFlag(8)) {
                    // A temporary contact takes the nick the server found.
                    contact.setField(1, users[0].getField(1));
                }
                contact.setInt(193, form.getGroup());
                Applier.send(new SendTask(contact, 0));
            }
            // Done after the list of users is shown, so that the progress screen gives way to it.
            done = true;
        }
        return true;
    }

    public boolean isDone() {
        return done;
    }

    /** The text of the little-endian TLV of that id, or "". */
    private static String readField(byte[] data, int id) {
        for (int offset = 17; offset + 4 <= data.length; offset += 4 + Formatter.readLe(data, offset + 2)) {
            if (Formatter.readLe(data, offset) == id) {
                return Applier.readText(data, offset + 4, Formatter.readLe(data, offset + 2));
            }
        }
        return "";
    }
}
