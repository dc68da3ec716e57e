package unnamed;

/**
 * Opens the chat of a contact. Declared for the issue on messages; it fills it.
 */
public final class Composer {
    public static void open(String uin, String nick) {
    }
}
