package unnamed;

/**
 * Declared for the issue on contact list changes (the search form); it fills it.
 */
public final class ChatForm {
    public ChatForm(boolean temporary) {
    }

    public ChatForm getMenu() {
        return this;
    }

    public void show(int page) {
    }
}
