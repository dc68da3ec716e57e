package unnamed;

/**
 * The message history. Declared for the issue on messages; it fills it.
 */
public final class MessageHistory {
    public static void add(String uin, String text, byte direction, String label, long messageId) {
    }

    public static void clear(String uin) {
    }

    public static void reset() {
    }
}
