package unnamed;

/**
 * Sends a message and waits for the server's answer to it, by the request id: 04/0C when it was
 * handed on, 04/01 with an error code (4: the contact is offline), which is reported.
 */
public final class TaskRunner extends Task {
    private EditTaskBase task;
    private boolean done;

    public TaskRunner(EditTaskBase task) {
        super(true, false);
        this.task = task;
    }

    protected void sendPacket() {
        task.sendPacket();
    }

    protected boolean accepts(Packet packet) {
        if (packet.family != 4 || (packet.subtype != 1 && packet.subtype != 0x0C) || packet.requestId != (task.messageId & 0xFFFF)) {
            return false;
        }
        done = true;
        if (packet.subtype == 1) {
            AppException.report(new AppException("message error " + Applier.readWord(packet.data, 0), false));
        }
        return true;
    }

    public boolean isDone() {
        return done;
    }
}
