/*
 * A task that turns a RequestTask into one packet and puts it on Applier.queue for sending. Type 4
 * and type 5 requests use different layouts, and any other type sends nothing. It accepts no
 * replies, never reports itself done and always allows a retry.
 */
package unnamed;

public final class MessageSender extends Task {
    private RequestTask request;

    public MessageSender(RequestTask request) {
        super(false, true);
        this.request = request;
    }

    protected final void sendPacket() {
        byte[] header = Formatter.toBytes(request.getHeader());
        byte[] payload = Formatter.toBytes(request.payload);

        byte[] packet;

        // Type 4 layout: one byte of header length, the header, then a one-byte flag. Extended
        // requests reserve four bytes after a flag of 1 and write a zero short. The rest carry a
        // flag of 0, a two-byte payload length and the payload. Example: a 3-byte header with a
        // 10-byte payload gives 1+3+1+2+10 = 17 bytes.
        if (request.type == 4) {
            if (request.extended)
                packet = new byte[1 + header.length + 1 + 4];
            else
                packet = new byte[1 + header.length + 1 + 2 + payload.length];

            int offset = 0;

            Formatter.writeByte(packet, offset, header.length);
            offset++;

            System.arraycopy(header, 0, packet, offset, header.length);
            offset += header.length;

            if (request.extended) {
                Formatter.writeByte(packet, offset, 1);
                offset++;

                Formatter.writeShort(packet, offset, 0);
            } else {
                Formatter.writeByte(packet, offset, 0);
                offset++;

                Formatter.writeShort(packet, offset, payload.length);
                offset += 2;

                System.arraycopy(payload, 0, packet, offset, payload.length);
            }

            Packet fragment =
                    new Packet(19, 26, 0, new byte[]{
                    }, packet);
            Applier.queue.enqueue(fragment);
        } else if (request.type == 5) {
            // Type 5 layout: header length byte, header, two-byte payload length, payload and a
            // closing zero short. Example: a 3-byte header with a 10-byte payload gives 1+3+2+10+2
            // = 18 bytes.
            packet = new byte[1 + header.length + 2 + payload.length + 2];

            int offset = 0;

            Formatter.writeByte(packet, offset, header.length);
            offset++;

            System.arraycopy(header, 0, packet, offset, header.length);
            offset += header.length;

            Formatter.writeShort(packet, offset, payload.length);
            offset += 2;

            System.arraycopy(payload, 0, packet, offset, payload.length);
            offset += payload.length;

            Formatter.writeShort(packet, offset, 0);

            Packet fragment =
                    new Packet(19, 24, 24, new byte[]{
                    }, packet);
            Applier.queue.enqueue(fragment);
        }
    }

    protected final boolean accepts(Packet fragment) {
        return false;
    }

    public final boolean isRetryable() {
        return true;
    }

    public final boolean isDone() {
        return false;
    }
}
