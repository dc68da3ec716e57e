package unnamed;

/**
 * The fixed blocks of a channel 2 message: each writes at offset and returns the next free one.
 * Together they take the 84 bytes between the message's priority and its plugin text.
 */
public final class PacketBlocks {
    /** The plugin an x-status query and its answer travel in, its GUID and its name. */
    private static final long[] PLUGIN_ID = { 0x3B60B3EFL, 0xD82A6C45L, 0xA4E09C5AL, 0x5E67E865L };
    private static final String PLUGIN = "Script Plug-in: Remote Notification Arrive";

    /** The message text, empty: a length of 1 (little-endian) and the closing zero. 3 bytes. */
    public static int appendHeader(byte[] data, int offset) {
        Formatter.writeWord(data, offset, 1, false);
        Formatter.writeByte(data, offset + 2, 0);
        return offset + 3;
    }

    /**
     * The plugin block: the length of what follows (79), the GUID, the function (8), the name's
     * length (a dword) and the name, then 15 bytes with 1 in the third. 81 bytes.
     */
    public static int appendExtension(byte[] data, int offset) {
        Formatter.writeWord(data, offset, 79, false);
        for (int i = 0; i < 4; i++) {
            Formatter.writeInt32(data, offset + 2 + (i << 2), PLUGIN_ID[i]);
        }
        Formatter.writeWord(data, offset + 18, 8, false);
        Formatter.writeLong(data, offset + 20, PLUGIN.length(), false);
        System.arraycopy(Formatter.toBytes(PLUGIN), 0, data, offset + 24, PLUGIN.length());
        offset += 24 + PLUGIN.length();
        for (int i = 0; i < 15; i++) {
            Formatter.writeByte(data, offset + i, i == 2 ? 1 : 0);
        }
        return offset + 15;
    }
}
