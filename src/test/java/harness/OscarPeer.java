/*
 * Runs a scripted OSCAR client against a test server process, so tests can exchange SNACs with the
 * MIDlet. startServer launches the server as a child JVM on a free loopback port. The constructor
 * logs in on FLAP channel 1. After that, a daemon thread queues the payload of every incoming
 * frame in received. await takes SNACs from that queue by family and subtype. snac and flap write
 * outgoing frames, numbered by a per-connection sequence counter.
 */
package harness;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static server.OscarServer.concat;
import static server.OscarServer.tlv;

/**
 * A second client among the tests: a raw OSCAR peer that logs in to the server stand-in, sends
 * SNACs and collects the ones it receives. startServer() runs the stand-in by its README command.
 */
public final class OscarPeer {
    private static final int[] ROAST = { 0xF3, 0x26, 0x81, 0xC4, 0x39, 0x86, 0xDB, 0x92, 0x71, 0xA3, 0xB9, 0xE6, 0x53, 0x7A, 0x95, 0x7C };
    private final Socket socket;
    private final DataOutputStream out;
    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private int sequence;

    /** Starts the stand-in on a free loopback port, returns the port once it listens. */
    public static int startServer() throws IOException {
        int port;
        // Port 0 lets the system pick a free port; the probe is closed first so the child process
        // can bind that port.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        Process server = new ProcessBuilder("java", "-cp", "target/classes", "server.OscarServer", Integer.toString(port),
                "stubs/server/accounts.txt").directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Since stderr is merged into this stream, a startup failure's first line ends up in the
        // IOException message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening")) {
            throw new IOException("server: " + line);
        }
        return port;
    }

    /** Logs in and tells the server it is ready, so its presence goes out. */
    public OscarPeer(int port, String uin, String password) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The server's first frame is read and discarded before the login frame is sent.
        read(in);
        byte[] roasted = password.getBytes("UTF-8");
        for (int i = 0; i < roasted.length; i++) {
            // Each password byte is XORed with the table byte at the same index modulo 16.
            roasted[i] ^= ROAST[i % ROAST.length];
        }
        flap(1, concat(new byte[] { 0, 0, 0, 1 }, tlv(1, uin.getBytes("UTF-8")), tlv(2, roasted)));
        byte[] families = read(in);
        // Bytes 1 and 3 of the reply are taken as family and subtype; anything other than 1 and 3
        // counts as a refusal.
        if (families[1] != 1 || families[3] != 3) {
            throw new IOException("login refused");
        }
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // The loop ends only through an IOException, for example once close() shuts
                    // the socket.
                    received.add(read(in));
                }
            } catch (IOException e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        snac(1, 2, new byte[0]);
    }

    /** The next SNAC of that family and subtype within 10 s (the others are skipped), or null. */
    public byte[] await(int family, int subtype) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Each poll waits only for the time left, so the whole call lasts about 10 s at most.
        // SNACs that do not match are dropped, not kept for a later await.
        for (byte[] snac; (snac = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (snac[1] == family && snac[3] == subtype) {
                return snac;
            }
        }
        return null;
    }

    public void snac(int family, int subtype, byte[] data) throws IOException {
        // The 10-byte SNAC header holds family and subtype as 16-bit words, with flags and request
        // id zero.
        flap(2, concat(new byte[] { 0, (byte) family, 0, (byte) subtype, 0, 0, 0, 0, 0, 0 }, data));
    }

    public void close() throws IOException {
        socket.close();
    }

    /**
     * Synchronized so that two threads never interleave a frame's writes or reuse a sequence
     * number; pre-incrementing makes the first frame number 1.
     */
    private synchronized void flap(int channel, byte[] data) throws IOException {
        out.writeByte(0x2A);
        out.writeByte(channel);
        out.writeShort(++sequence);
        out.writeShort(data.length);
        out.write(data);
        out.flush();
    }

    private static byte[] read(DataInputStream in) throws IOException {
        in.readByte();
        in.readByte();
        in.readShort();
        // Marker, channel and sequence are skipped; the length is read unsigned, so a payload can
        // be up to 65535 bytes.
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return data;
    }
}
