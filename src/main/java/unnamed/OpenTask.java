package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * The info request of a UIN (ICQ meta 0x04B2). The server's answer fills the user-info view
 * (MainController.updateDetails); without info there it shows the nick and the UIN.
 */
public final class OpenTask extends Task {
    private String uin;
    private String nick;
    private int requestId = Formatter.nextId();
    private boolean done;

    public OpenTask(String uin, String nick) {
        super(true, false);
        this.uin = uin;
        this.nick = nick;
    }

    protected void sendPacket() {
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        Formatter.writeHeader(meta, 0x04B2, false);
        byte[] target = new byte[4];
        Formatter.writeLong(target, 0, Formatter.parseInt(uin), false);
        meta.write(target, 0, 4);
        Applier.queue.enqueue(Formatter.metaPacket(meta, requestId));
    }

    protected boolean accepts(Packet packet) {
        if (packet.family != 0x15 || packet.requestId != requestId) {
            return false;
        }
        String[] fields = new String[40];
        fields[1] = nick;
        fields[36] = uin;
        Formatter.readInfo(packet, fields);
        MainController.updateDetails(fields);
        done = true;
        return true;
    }

    public boolean isDone() {
        return done;
    }
}
