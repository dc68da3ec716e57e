package unnamed;

/**
 * A SNAC to send or one received: family, subtype, request id, and its data after the given head.
 */
public final class Packet {
    public int family;
    public int subtype;
    public long requestId;
    public byte[] head;
    public byte[] data;

    public Packet(int family, int subtype, long requestId, byte[] head, byte[] data) {
        this.family = family;
        this.subtype = subtype;
        this.requestId = requestId;
        this.head = head;
        this.data = data;
    }
}
