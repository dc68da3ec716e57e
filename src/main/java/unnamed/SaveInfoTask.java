package unnamed;

/**
 * Declared for the issues on the connection; they fill it.
 */
public final class SaveInfoTask extends Task {
    public SaveInfoTask(String[] fields) {
        super(true, false);
    }
}
