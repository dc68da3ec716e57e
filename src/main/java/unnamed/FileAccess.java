/*
 * Lists the entries of the phone's folders through the FileConnection and FileSystemRegistry APIs,
 * and declares open, length and close for a subclass that works on one file.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * The phone's file system: folder lists, and one open file.
 */
public abstract class FileAccess {
    /**
     * "/" lists the roots; any other folder lists "../" and its entries, folders ending in '/'.
     */
    public static String[] list(String path, boolean showHidden) {
        Vector names = new Vector();
        try {
            Enumeration e;
            if (path.equals("/")) {
                e = FileSystemRegistry.listRoots();
            } else {
                names.addElement("../");
                FileConnection folder = (FileConnection) Connector.open("file://" + path, Connector.READ);
                try {
                    e = folder.list("*", showHidden);
                } finally {
                    folder.close();
                }
            }
            while (e.hasMoreElements()) {
                names.addElement(e.nextElement());
            }
        } catch (Exception ex) {
            // Any failure while opening or listing, including a bad path, is turned into an
            // AppException that carries the message of the original exception.
            throw new AppException(ex.toString(), false);
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    public abstract void open(String path) throws IOException;

    public abstract long length() throws IOException;

    public abstract void close() throws IOException;
}
