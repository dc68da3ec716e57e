package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Stores the own info on the server (ICQ meta 0x0C3A): the info fields the editor fills. It is
 * done when the server answers.
 */
public final class SaveInfoTask extends Task {
    private String[] fields;
    private int requestId = Formatter.nextId();
    private boolean done;

    public SaveInfoTask(String[] fields) {
        super(true, false);
        this.fields = fields;
    }

    protected void sendPacket() {
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        Formatter.writeHeader(meta, 0x0C3A, false);
        for (int i = 0; i < Formatter.INFO_IDS.length; i += 2) {
            Formatter.writeField(Formatter.INFO_IDS[i + 1], meta, fields[Formatter.INFO_IDS[i]], false);
        }
        Applier.queue.enqueue(Formatter.metaPacket(meta, requestId));
    }

    protected boolean accepts(Packet packet) {
        done = packet.family == 0x15 && packet.requestId == requestId;
        return done;
    }

    public boolean isDone() {
        return done;
    }
}
