package unnamed;

import java.util.Hashtable;

/** The browser's settings: the saved directories and the names kept for downloads. */
public final class Settings {
    public static String defaultDirectory = "/";
    public static String sdDirectory = "/";

    /** File names kept under a key (a download's name source). */
    public static Hashtable fileNames = new Hashtable();

    private AppConfig app;

    public Settings(AppConfig app) {
        this.app = app;
    }

    /** The file name held under key, else null. */
    public static String getFileName(String key) {
        return (String) fileNames.get(key);
    }

    /** Asks the platform to open the file; a refusal shows the failure message. */
    public void openFile(String path, FileBrowser browser) {
        try {
            app.platformRequest("file://" + path);
        } catch (Exception e) {
            // Any exception from the request shows the failure message and leaves the browser as
            // it was.
            app.showFailure();
        }
    }
}
