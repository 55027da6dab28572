package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

/** What the phone offers. */
public final class DeviceCaps {

    /** The JSR-75 FileConnection API is there. */
    public static boolean hasFileAccess() {
        // The property is null on phones without the JSR-75 API.
        return StringUtil.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /** The phone names its picture folder (fileconn.dir.photos). */
    public static boolean hasFileConnDirs() {
        return StringUtil.getProperty("fileconn.dir.photos") != null;
    }

    /** The phone names its graphics folder (fileconn.dir.graphics), as some phones do instead. */
    public static boolean hasFileConnDirsAlt() {
        return StringUtil.getProperty("fileconn.dir.graphics") != null;
    }

    /** A "Nand/" root exists. */
    public static boolean hasNandStorage() {
        // FileSystemRegistry belongs to that API, so it is only used once the API is known to be
        // there.
        if (!hasFileAccess()) return false;
        Enumeration roots = FileSystemRegistry.listRoots();
        while (roots.hasMoreElements()) {
            // Root names end in a slash; the match is exact.
            if ("Nand/".equals(roots.nextElement())) return true;
        }
        return false;
    }

    /** The platform takes file URLs; nothing on the phone tells, so the file API being there counts. */
    public static boolean canOpenFiles() {
        return hasFileAccess();
    }

    public static void collectGarbage() {
        System.gc();
    }
}
