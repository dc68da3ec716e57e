package unnamed;

/**
 * Declared for the issues on the connection; they fill it.
 */
public final class ChatTask extends Task {
    public ChatTask(ChatForm form, String[] ids) {
        super(true, false);
    }
}
