package unnamed;

import java.util.Vector;

/**
 * The connection to the server and its queues of tasks and packets. The connection itself is
 * filled by the issue on the connection.
 */
public final class Applier {
    /** The connection mode (pref 91), taken when the connection starts. */
    public static int mode;
    /** The packets waiting to be sent. */
    public static final Applier queue = new Applier();
    private static boolean connected;
    private Vector packets = new Vector();

    public synchronized void enqueue(Packet packet) {
        packets.addElement(packet);
    }

    public static boolean isConnected() {
        return connected;
    }

    public static void send(Task task) {
        if (!connected) {
            throw new AppException("not connected", false);
        }
        task.sendPacket();
    }

    public static void start() {
    }

    public static void stop() {
        connected = false;
    }

    /** The name of the client with that id. */
    public static String describe(byte id) {
        return id > 0 && id <= 11 ? MainController.getClientName(id - 1) : Integer.toString(id);
    }

    /** Deletes the contact on the server; true when that was done. */
    public static boolean apply(Contact contact) {
        return false;
    }

    /** Applies changed connection settings to the running connection. */
    public static void apply(boolean typeChanged, boolean timeoutReused) {
    }

    /** Sends the Xtraz kind. */
    public static void setLimit(int kind) {
    }
}
