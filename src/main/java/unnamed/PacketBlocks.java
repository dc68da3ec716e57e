package unnamed;

/**
 * The fixed blocks of a channel 2 message: each writes at offset and returns the next free one.
 */
public final class PacketBlocks {
    public static int appendHeader(byte[] data, int offset) {
        return offset;
    }

    public static int appendExtension(byte[] data, int offset) {
        return offset;
    }
}
