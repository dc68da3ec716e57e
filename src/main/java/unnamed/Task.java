package unnamed;

/**
 * A job on the connection: it sends its packets, takes the incoming ones it accepts, and tells
 * when it is done.
 */
public abstract class Task {
    protected boolean expectsAnswer;
    protected boolean background;

    public Task(boolean expectsAnswer, boolean background) {
        this.expectsAnswer = expectsAnswer;
        this.background = background;
    }

    protected void sendPacket() {
    }

    protected boolean accepts(Packet packet) {
        return false;
    }

    public boolean isRetryable() {
        return false;
    }

    public boolean isDone() {
        return true;
    }
}
