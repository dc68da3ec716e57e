package unnamed;

/**
 * A text message to a contact: SNAC 04/06 on channel 1, its cookie the message id. The id is the
 * time in its high bits and a request id in its low 16, which the packet carries as well.
 */
public final class EditTask extends EditTaskBase {
    private String uin;
    private int channel;
    private String text;

    public EditTask(String ownUin, Contact contact, int channel, long time, String text) {
        this.uin = contact.getField(0);
        this.channel = channel;
        this.text = text;
        messageId = time << 16 | Formatter.nextId();
    }

    /**
     * Cookie, channel, the UIN, then TLV 2: the capabilities fragment (0x0501) and the text
     * fragment (0x0101): with "utf8out" (pref 132) charset 0 and the text in UTF-8, else charset 2
     * and the text in UCS-2 big-endian; subset 0.
     */
    protected void sendPacket() {
        boolean utf8 = Prefs.getBool(132);
        byte[] to = Formatter.toBytes(uin);
        byte[] message = Formatter.toBytes(text, utf8 ? "UTF-8" : "UTF-16BE");
        byte[] data = new byte[11 + to.length + 4 + 5 + 8 + message.length];
        Formatter.writeInt32(data, 0, messageId >> 32);
        Formatter.writeInt32(data, 4, messageId);
        Formatter.writeShort(data, 8, channel);
        Formatter.writeByte(data, 10, to.length);
        System.arraycopy(to, 0, data, 11, to.length);
        int offset = 11 + to.length;
        Formatter.writeShort(data, offset, 2);
        Formatter.writeShort(data, offset + 2, 13 + message.length);
        Formatter.writeShort(data, offset + 4, 0x0501);
        Formatter.writeShort(data, offset + 6, 1);
        Formatter.writeByte(data, offset + 8, 1);
        Formatter.writeShort(data, offset + 9, 0x0101);
        Formatter.writeShort(data, offset + 11, 4 + message.length);
        Formatter.writeShort(data, offset + 13, utf8 ? 0 : 2);
        System.arraycopy(message, 0, data, offset + 17, message.length);
        Applier.queue.enqueue(new Packet(4, 6, messageId & 0xFFFF, new byte[0], data));
    }
}
