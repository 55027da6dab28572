package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/** A JSR-75 file connection on a path such as "/c/dir/". */
public final class FileConn {
    private FileConnection fc;

    private FileConn(FileConnection fc) {
        this.fc = fc;
    }

    /**
     * Opens "file://" + path in the Connector mode; open(null, -1) gives a handle for listRoots()
     * alone. Null where the phone has no file API.
     */
    public static FileConn open(String path, int mode) throws IOException {
        // Callers must check for null before using the handle.
        if (!DeviceCaps.hasFileAccess()) return null;
        // A handle with no connection only supports listRoots() and isClosed(); other methods
        // throw NullPointerException.
        if (path == null) return new FileConn(null);
        return new FileConn((FileConnection) Connector.open("file://" + path, mode));
    }

    public String[] list() throws IOException {
        return toArray(fc.list());
    }

    public String[] listRoots() {
        return toArray(FileSystemRegistry.listRoots());
    }

    private static String[] toArray(Enumeration e) {
        Vector v = new Vector();
        while (e.hasMoreElements()) v.addElement(e.nextElement());
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public boolean isDirectory() {
        return fc.isDirectory();
    }

    public long directorySize() throws IOException {
        // false leaves the sizes of subdirectories out.
        return fc.directorySize(false);
    }

    public long fileSize() throws IOException {
        return fc.fileSize();
    }

    public long lastModified() {
        return fc.lastModified();
    }

    public boolean canRead() {
        return fc.canRead();
    }

    public boolean canWrite() {
        return fc.canWrite();
    }

    public boolean isHidden() {
        return fc.isHidden();
    }

    public boolean exists() {
        return fc.exists();
    }

    public void create() throws IOException {
        fc.create();
    }

    public void rename(String name) throws IOException {
        fc.rename(name);
    }

    /** Removes the entry. */
    public void delete() throws IOException {
        fc.delete();
    }

    public InputStream openInputStream() throws IOException {
        return fc.openInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return fc.openOutputStream();
    }

    public boolean isClosed() {
        // The listRoots handle counts as closed.
        return fc == null || !fc.isOpen();
    }

    public void close() throws IOException {
        fc.close();
    }

    /** ".txt" for "/c/a.txt"; "." when the name has no extension. */
    public static String getExtension(String path) {
        int dot = path.lastIndexOf('.');
        // A dot before the last slash is not an extension: "/c/a.b/file" gives ".", while
        // "/c/.profile" gives ".profile".
        return dot > path.lastIndexOf('/') ? path.substring(dot) : ".";
    }

    /** The name of a download whose URL has no file part. */
    public static String defaultFileName() {
        return "index.html";
    }
}
