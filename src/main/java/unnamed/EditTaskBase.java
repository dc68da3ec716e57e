package unnamed;

/**
 * A message to send, with its id.
 */
public abstract class EditTaskBase extends Task {
    public long messageId;

    public EditTaskBase() {
        super(true, false);
    }
}
