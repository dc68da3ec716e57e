package unnamed;

/**
 * An authorization request (type 5) or reply (type 4) to the contact with that UIN.
 */
public final class RequestTask {
    public int type;
    public boolean extended;
    public String payload;
    private String uin;

    public RequestTask(int type, String uin, boolean extended, String message) {
        this.type = type;
        this.uin = uin;
        this.extended = extended;
        this.payload = message;
    }

    public String getHeader() {
        return uin;
    }
}
