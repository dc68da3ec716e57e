package unnamed;

/**
 * The open chats. Declared for the issue on messages; it fills it.
 */
public final class ContactStore {
    public static void addMessage(Contact contact, String text, long messageId, String nick) {
    }

    public static boolean reopen(Contact contact) {
        return false;
    }

    public static void drop(String uin) {
    }

    public static void add(String uin) {
    }

    public static void reset() {
    }

    public static void store(String uin, String nick) {
    }

    public static String lookup(String uin) {
        return null;
    }

    public static void update(String uin, String nick) {
    }
}
