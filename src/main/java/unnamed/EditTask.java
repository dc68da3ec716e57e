package unnamed;

/**
 * Declared for the issue on messages; it fills it.
 */
public final class EditTask extends EditTaskBase {
    public EditTask(String ownUin, Contact contact, int channel, long time, String text) {
    }
}
