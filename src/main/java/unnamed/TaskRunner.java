package unnamed;

/**
 * Declared for the issues on the connection; they fill it.
 */
public final class TaskRunner extends Task {
    public TaskRunner(EditTaskBase task) {
        super(true, false);
    }
}
