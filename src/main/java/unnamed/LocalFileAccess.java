package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A file of the phone's file system, through JSR-75.
 */
public final class LocalFileAccess extends FileAccess {
    private FileConnection file;

    public void open(String path) throws IOException {
        file = (FileConnection) Connector.open("file://" + path, Connector.READ);
    }

    public long length() throws IOException {
        return file.fileSize();
    }

    public void close() throws IOException {
        file.close();
    }

    /** The size of the root's file system, in bytes. */
    public static long sizeOf(String root) throws IOException {
        FileConnection connection = (FileConnection) Connector.open("file:///" + root, Connector.READ);
        try {
            return connection.totalSize();
        } finally {
            connection.close();
        }
    }
}
