package unnamed;

/**
 * An authorization request without a text to the contact with that UIN (action 9's confirm): the
 * same SNAC 13/18 that the prompt of action 4 sends.
 */
public final class AuthTask extends Task {
    private String uin;

    public AuthTask(String uin) {
        super(false, false);
        this.uin = uin;
    }

    protected void sendPacket() {
        new MessageSender(new RequestTask(5, uin, false, "")).sendPacket();
    }
}
