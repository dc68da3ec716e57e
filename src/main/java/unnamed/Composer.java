package unnamed;

/**
 * Opens the chat of a contact, with the messages it holds.
 */
public final class Composer {
    public static void open(String uin, String nick) {
        ContactStore.showChat(uin);
    }
}
