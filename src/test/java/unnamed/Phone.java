/*
 * Runs the application inside a headless MicroEmulator for tests. start empties a temporary
 * folder, recreates the roots c and e, mounts the folder as the file system and starts a fresh
 * AppConfig; the emulator itself is built only on the first call. The other helpers poll the
 * display and the current page until the state a test waits for appears, send game-action keys and
 * write files. requests collects every URL the application passes to platformRequest and is
 * emptied on each start.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: the emulated phone without a window, a file system in a temporary folder, the started application. */
final class Phone {
    static final List<String> requests = new ArrayList<String>();
    static File root;
    private static Common emulator;

    /** Starts the application afresh on an emptied file system with roots c/ and e/. */
    static AppConfig start() throws Exception {
        if (root == null) {
            // createTempFile yields a unique name; the file is deleted so that mkdirs below can
            // make that path a folder.
            root = File.createTempFile("phone", "");
            root.delete();
        }
        // Emptying the folder first means each test sees only c, e and the files it writes itself.
        delete(root);
        new File(root, "c").mkdirs();
        new File(root, "e").mkdirs();
        mount();
        if (emulator == null) {
            // A display component with no UI, plus the J2SE input, display and font classes, lets
            // the emulator run without a window.
            EmulatorContext context = new EmulatorContext() {
                DisplayComponent display = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                // Returning false tells the MIDP caller the application need not exit first; the
                // URL is kept for assertions.
                public boolean platformRequest(String url) { requests.add(url); return false; }
            };
            emulator = new Common(context);
            List<String> params = new ArrayList<String>();
            params.add("--usesystemclassloader");
            params.add("unnamed.AppConfig");
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        // Reset before the MIDlet starts, so the browser opens at the roots unless a test sets
        // another directory and builds a browser itself.
        FileBrowser.lastDirectory = "/";
        requests.clear();
        // Each call starts a new instance of the application on the reused emulator, whose classes
        // keep their static fields between tests.
        emulator.initMIDlet(true);
        return (AppConfig) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Children go first because File.delete does not remove a folder that still has entries.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
        f.delete();
    }

    /** Serves the folders under root as the file roots. */
    static void mount() {
        Map<String, String> fs = new HashMap<String, String>();
        // The folders directly under root are served as the file roots, so c and e appear as /c/
        // and /e/.
        fs.put("fsRoot", root.getPath() + "/");
        new FileSystem().registerImplementation(fs);
    }

    /** The view of the application on the screen. */
    static ListRenderer view(AppConfig app) throws InterruptedException {
        // Also checks the node's app, since a ListRenderer from an earlier start may still be on
        // the display.
        until(() -> Display.getDisplay(app).getCurrent() instanceof ListRenderer
                && ((ListRenderer) Display.getDisplay(app).getCurrent()).node.app == app);
        return (ListRenderer) Display.getDisplay(app).getCurrent();
    }

    /** Waits up to five seconds for the condition. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 500 polls 10 ms apart make about five seconds. The check after the loop decides, so a
        // condition that turns true on the last poll still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Waits for a listing other than the page given to be shown. */
    static HtmlWriter listed(ListRenderer view, HtmlWriter before) throws InterruptedException {
        // revision > 0 is taken as the page having its rows; the page must also differ from
        // before, so an older listing is not returned again.
        until(() -> view.currentPage() != before && view.currentPage() != null && view.currentPage().revision > 0);
        return view.currentPage();
    }

    /** The labels of the page's list rows. */
    static String labels(HtmlWriter page) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < page.records.count; i++) {
            byte[] r = HtmlWriter.recordAt(page.records, i);
            // Record type 57 marks a list row, and its entry is an array whose first element is
            // the label.
            if (r[0] == 57) sb.append(sb.length() > 0 ? "," : "").append(((Object[]) page.entryOf(r))[0]);
        }
        return sb.toString();
    }

    static void press(ListRenderer view, int gameAction) {
        // Maps the game action to this device's key code, so tests do not depend on raw key
        // numbers.
        view.keyPressed(view.getKeyCode(gameAction));
    }

    static File file(String path, String content) throws Exception {
        File f = new File(root, path);
        // Parent folders are created, so a path like c/a/x.txt works in one call.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return f;
    }
}
