package unnamed;

/**
 * Declared for the issues on the connection; they fill it.
 */
public final class SendTask extends Task {
    public SendTask(Contact contact, int kind) {
        super(true, false);
    }
}
