package unnamed;

/**
 * A group of the contact list.
 */
public final class Account extends Contact {
    public int id;

    public Account(int id, String name) {
        super("", name);
        this.id = id;
    }

    public String getName() {
        return getField(1);
    }
}
