package unnamed;

/**
 * Declared for the issues on the connection; they fill it.
 */
public final class OpenTask extends Task {
    public OpenTask(String uin, String nick) {
        super(true, false);
    }
}
