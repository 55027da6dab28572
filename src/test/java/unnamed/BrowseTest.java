/*
 * Drives the file browser through the emulated phone from Phone: opening folders with key presses,
 * going up, the options menu, closing, the start directory, list order, the storage variant,
 * fallbacks and row drawing. Each test waits for a listing with Phone.listed before it checks row
 * labels. restore puts back the system properties and static fields that a test may change,
 * because the emulator and those statics live on between tests.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class BrowseTest {
    @After
    public void restore() {
        System.clearProperty("fileconn.dir.photos");
        System.clearProperty("fileconn.dir.photos.name");
        // Set back to a value rather than cleared: without it the browser shows an alert instead
        // of a listing, as one test checks.
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        Settings.sdDirectory = "/";
        // An alert left over from one test would satisfy the next test's wait for an alert.
        ListRenderer.alert = null;
    }

    @Test
    public void keysBrowseFoldersAndTheMenu() throws Exception {
        AppConfig app = Phone.start();
        Phone.file("c/a/x.txt", "x");
        ListRenderer view = Phone.view(app);
        HtmlWriter roots = Phone.listed(view, null);
        assertEquals("c,e", Phone.labels(roots));
        assertEquals(Strings.get(8), view.getRightCommand().label);
        Phone.press(view, Canvas.FIRE);
        HtmlWriter c = Phone.listed(view, roots);
        assertEquals(Strings.get(3), view.getLeftCommand().label);
        Phone.press(view, Canvas.DOWN);
        // In /c/ the first row is "..."; DOWN moves to a, so FIRE opens /c/a/.
        Phone.press(view, Canvas.FIRE);
        HtmlWriter a = Phone.listed(view, c);
        assertEquals("/c/a/", view.node.label);
        assertEquals("...,x.txt", Phone.labels(a));

        // -6, the left soft key, opens the options menu and -7, the right soft key, closes it; a
        // second -7 with no menu open goes up to /c/.
        view.keyPressed(-6);
        assertEquals(1, view.optionsMenu.state);
        view.keyPressed(-7);
        assertEquals(0, view.optionsMenu.state);
        view.keyPressed(-7);
        Phone.listed(view, a);
        assertEquals("/c/", view.node.label);

        // UP wraps to the last item, Close: the browser ends where it was, and so does the application
        view.keyPressed(-6);
        // Menu.handleKey computes (selected + count - 1) % count, so with selected 0 UP lands on
        // the last item.
        Phone.press(view, Canvas.UP);
        Phone.press(view, Canvas.FIRE);
        assertFalse(app.isRunning());
        assertEquals("/c/", FileBrowser.lastDirectory);

        app = Phone.start();
        // A new FileBrowser whose last two arguments are 0, 0 opens at lastDirectory rather than
        // at the roots.
        FileBrowser.lastDirectory = "/c/";
        view = new ListRenderer(app);
        app.showNode(new FileBrowser(app, view, 0, 0));
        Phone.listed(view, null);
        assertEquals("/c/", view.node.label);
    }

    @Test
    public void foldersComeFirstInListedOrder() throws Exception {
        AppConfig app = Phone.start();
        for (String name : new String[] { "m.txt", "b/", "z.txt", "a/", "k/" }) {
            if (name.endsWith("/")) Phone.file("c/" + name + "f", ""); else Phone.file("c/" + name, "");
        }
        String folders = "", files = "";
        // The expected labels follow the order in which the file API lists /c/, not a sorted
        // order: folders, whose names end in "/", come first with the slash dropped, then files.
        for (String name : FileConn.open("/c/", 3).list()) {
            if (name.endsWith("/")) folders += "," + name.substring(0, name.length() - 1); else files += "," + name;
        }
        ListRenderer view = Phone.view(app);
        HtmlWriter roots = Phone.listed(view, null);
        Phone.press(view, Canvas.FIRE);
        HtmlWriter c = Phone.listed(view, roots);
        assertEquals("..." + folders + files, Phone.labels(c));
    }

    @Test
    public void storageOneListsFoldersAndPagesOnly() throws Exception {
        AppConfig app = Phone.start();
        Phone.file("e/saved/p.uhtml", "");
        Phone.file("e/saved/q.txt", "");
        Phone.file("e/saved/sub/r.uhtml", "");
        String expected = "...";
        // With last constructor argument 1 the browser starts at Settings.sdDirectory and lists
        // only folders and .uhtml files, so q.txt is dropped while sub appears without its slash.
        for (String name : FileConn.open("/e/saved/", 3).list()) {
            if (!name.equals("q.txt")) expected += "," + name.replace("/", "");
        }
        Settings.sdDirectory = "/e/saved/";
        ListRenderer view = new ListRenderer(app);
        app.showNode(new FileBrowser(app, view, 0, 1));
        assertEquals(expected, Phone.labels(Phone.listed(view, null)));
    }

    @Test
    public void upFromARootsFolderGivesTheRoots() throws Exception {
        AppConfig app = Phone.start();
        ListRenderer view = Phone.view(app);
        HtmlWriter roots = Phone.listed(view, null);
        Phone.press(view, Canvas.FIRE);
        HtmlWriter c = Phone.listed(view, roots);
        // The first row of /c/ is "...", and FIRE on it goes up to the roots page "/".
        Phone.press(view, Canvas.FIRE);
        assertEquals("c,e", Phone.labels(Phone.listed(view, c)));
        assertEquals("/", view.node.label);
        // The roots page has no left command, and -7 there ends the application instead of going
        // up.
        assertNull(view.getLeftCommand());
        view.keyPressed(-7);
        assertFalse(app.isRunning());
    }

    @Test
    public void unlistableFolderFallsBackToRootsAndNoFileApiSaysSo() throws Exception {
        AppConfig app = Phone.start();
        // lastDirectory names a folder that does not exist, so the browser falls back to the
        // roots.
        FileBrowser.lastDirectory = "/c/missing/";
        ListRenderer view = new ListRenderer(app);
        app.showNode(new FileBrowser(app, view, 0, 0));
        assertEquals("c,e", Phone.labels(Phone.listed(view, null)));
        assertEquals("/", view.node.label);

        // With this property gone the browser shows an alert whose text is two strings joined.
        System.clearProperty("microedition.io.file.FileConnection.version");
        view = new ListRenderer(app);
        app.showNode(new FileBrowser(app, view, 0, 0));
        Phone.until(() -> ListRenderer.alert != null);
        assertEquals(Strings.get(88) + Strings.get(523), ListRenderer.alert[0]);
    }

    @Test
    public void namedFoldersAndNandRootsAreListedFirst() throws Exception {
        AppConfig app = Phone.start();
        Phone.file("c/pics/x.png", "");
        System.setProperty("fileconn.dir.photos", "file:///c/pics/");
        System.setProperty("fileconn.dir.photos.name", "Photos folder");
        ListRenderer view = new ListRenderer(app);
        app.showNode(new FileBrowser(app, view, 0, 0));
        HtmlWriter roots = Phone.listed(view, null);
        assertEquals(Strings.get(534) + ",c,e", Phone.labels(roots));
        Phone.press(view, Canvas.FIRE);
        Phone.listed(view, roots);
        assertEquals("/c/pics/", view.node.label);

        restore();
        // A folder named Nand among the file roots makes the roots page start with three more
        // fixed labels.
        new java.io.File(Phone.root, "Nand").mkdir();
        view = new ListRenderer(app);
        app.showNode(new FileBrowser(app, view, 0, 0));
        String labels = Phone.labels(Phone.listed(view, null));
        assertTrue(labels, labels.startsWith(Strings.get(531) + "," + Strings.get(532) + "," + Strings.get(535) + ","));
    }

    @Test
    public void rowsAreDrawnWithTheirNames() throws Exception {
        AppConfig app = Phone.start();
        ListRenderer view = Phone.view(app);
        Phone.listed(view, null);
        Image image = Image.createImage(view.getWidth(), view.getHeight());
        view.paint(image.getGraphics());
        HtmlWriter page = view.currentPage();
        byte[] row = HtmlWriter.recordAt(page.records, 1);
        // The row's y and height are the low 16 bits of the ints at offsets 1 and 5. y is moved
        // down by one default font line plus 2 pixels, which is where the test expects the page to
        // start on screen.
        int y = Font.getDefaultFont().getHeight() + 2 + RecordBuffer.readSecond(row, 1);
        int[] pixels = new int[view.getWidth() * RecordBuffer.readSecond(row, 5)];
        image.getRGB(pixels, 0, view.getWidth(), 0, y, view.getWidth(), RecordBuffer.readSecond(row, 5));
        boolean text = false;
        // Looks for any pixel in the list-row text colour, masking off the alpha byte that getRGB
        // returns.
        for (int p : pixels) text |= (p & 0xffffff) == Resources.colors[250];
        assertTrue("the row 'e' has dark text", text);
    }
}
