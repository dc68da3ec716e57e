package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * A change of an item of the contact list on the server (SNAC 13/08 add, 13/09 update, 13/0A
 * delete: name, group id, item id, type, TLVs): kind 0 adds the group or contact, 1 renames the
 * group, 2 deletes the item, 5 adds a contact that awaits authorization (TLV 0x66). When the
 * server's answer (13/0E) says done, the list shows the change; otherwise the error is shown.
 */
public final class SendTask extends Task {
    private Contact contact;
    private int kind;
    private int requestId = Formatter.nextId();
    private boolean done;

    public SendTask(Contact contact, int kind) {
        super(true, false);
        this.contact = contact;
        this.kind = kind;
    }

    protected void sendPacket() {
        boolean group = contact instanceof Account;
        ByteArrayOutputStream tlvs = new ByteArrayOutputStream();
        if (!group) {
            Formatter.writeField(0x131, tlvs, contact.getField(1), true);
        }
        if (kind == 5) {
            Formatter.writeField(0x66, tlvs, "", true);
        }
        byte[] name = Formatter.toBytes(contact.getField(group ? 1 : 0));
        byte[] item = new byte[10 + name.length + tlvs.size()];
        Formatter.writeShort(item, 0, name.length);
        System.arraycopy(name, 0, item, 2, name.length);
        int offset = 2 + name.length;
        Formatter.writeShort(item, offset, group ? ((Account) contact).id : contact.getInt(193));
        Formatter.writeShort(item, offset + 4, group ? 1 : 0);
        Formatter.writeShort(item, offset + 6, tlvs.size());
        System.arraycopy(tlvs.toByteArray(), 0, item, offset + 8, tlvs.size());
        Applier.queue.enqueue(new Packet(0x13, kind == 1 ? 9 : kind == 2 ? 0x0A : 8, requestId, new byte[0], item));
    }

    protected boolean accepts(Packet packet) {
        if (packet.family != 0x13 || packet.subtype != 0x0E || packet.requestId != requestId) {
            return false;
        }
        done = true;
        int result = Applier.readWord(packet.data, 0);
        if (result != 0) {
            // The list goes under the error, so that the progress screen does not come back after it.
            ImageBank.showMain();
            AppException.report(new AppException("contact list error " + result, false));
        } else if (kind == 2) {
            ImageBank.remove(contact);
        } else {
            contact.setInt(72, kind == 5 ? 2 : 0);
            ImageBank.add(contact);
        }
        ImageBank.reload(false);
        return true;
    }

    public boolean isDone() {
        return done;
    }
}
