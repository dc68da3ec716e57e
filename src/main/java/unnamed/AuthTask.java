package unnamed;

/**
 * Declared for the issues on the connection; they fill it.
 */
public final class AuthTask extends Task {
    public AuthTask(String uin) {
        super(true, false);
    }
}
