/*
 * Drives the file browser in its picker modes over a form holding one file input, on the simulated
 * phone, and checks what each choice writes back into that input. openPicker builds the shared
 * fixture: three files under /c/up/ of 5, 10 and 1 bytes, a form whose input starts as "old", and
 * a browser opened over that form. select, value and returned then act on the fields openPicker
 * sets. The static alert and directory settings that the browser changes are reset after each
 * test, so one test cannot see another's state.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

public class PickerTest {
    private AppConfig app;
    private ListRenderer form;
    private ListRenderer view;

    @After
    public void restore() {
        ListRenderer.alert = null;
        Settings.defaultDirectory = "/";
        Settings.sdDirectory = "/";
    }

    /** Shows a form whose input is a file input of the accept types and limit, then the browser in mode over it. */
    private HtmlWriter openPicker(int mode, String accept, int maxSize) throws Exception {
        app = Phone.start();
        Phone.listed(Phone.view(app), null);
        Phone.file("c/up/small.jpg", "12345");
        Phone.file("c/up/big.jpg", "1234567890");
        Phone.file("c/up/notes.txt", "1");
        form = new ListRenderer(app);
        HtmlWriter page = HtmlWriter.create();
        page.beginBody();
        page.addInput(1, "f", null, "old", accept, AppConfig.defaultFont, 0, 256, maxSize, 1, 20, false);
        page.finish();
        form.showPage(page);
        app.showNode(new Node(app, form));
        // The default directory must be set before the browser is built, since the tests select
        // files from /c/up/ and expect paths under it.
        Settings.defaultDirectory = "/c/up/";
        view = new ListRenderer(app);
        app.showNode(new FileBrowser(app, view, mode, 0));
        return page;
    }

    /** Selects the named row of the listing. */
    private void select(String name) throws Exception {
        HtmlWriter listing = Phone.listed(view, null);
        // Presses DOWN until the first entry of the selected record equals name, so name must be
        // in the listing or the loop never stops.
        while (!((Object[]) listing.entryOf(HtmlWriter.recordAt(listing.records, listing.selectedIndex)))[0].equals(name)) {
            Phone.press(view, Canvas.DOWN);
        }
    }

    /** Waits for the form to be shown again. */
    private void returned() throws InterruptedException {
        Phone.until(() -> Display.getDisplay(app).getCurrent() == form);
    }

    private String value(HtmlWriter page) {
        // The first value of the form's second value array, which every test reads as the file
        // input's current value.
        return page.form.getValues()[1][0];
    }

    @Test
    public void chooseDirectoryWritesTheFolderAndReturns() throws Exception {
        HtmlWriter page = openPicker(1, null, -1);
        select("notes.txt");
        Phone.press(view, Canvas.FIRE);
        // In mode 1 the selected file does not matter: the folder holding it is written to the
        // input and stored as the default directory.
        assertEquals("/c/up/", value(page));
        assertEquals("/c/up/", Settings.defaultDirectory);
        returned();

        page = openPicker(1, null, -1);
        Settings.defaultDirectory = "/c/";
        // Action 101, after the default directory changed to /c/, leaves the input at "old" and
        // keeps /c/, yet still returns to the form.
        view.node.onAction((byte) 101);
        assertEquals("old", value(page));
        assertEquals("/c/", Settings.defaultDirectory);
        returned();
    }

    @Test
    public void chooseFileSetsTheInputAndReturns() throws Exception {
        HtmlWriter page = openPicker(2, "jpg,png", 6);
        select("small.jpg");
        Phone.press(view, Canvas.FIRE);
        // small.jpg has 5 bytes, within the 6-byte limit, and its extension is accepted, so its
        // full path is written and no alert is raised.
        assertEquals("/c/up/small.jpg", value(page));
        returned();
        assertNull(ListRenderer.alert);
    }

    @Test
    public void chooseFileChecksSizeAndType() throws Exception {
        HtmlWriter page = openPicker(2, "jpg,png", 6);
        select("big.jpg");
        // big.jpg has 10 bytes, over the limit of 6, so action 102 raises alert text 160 followed
        // by the limit as "6B" and leaves the input unchanged.
        view.node.onAction((byte) 102);
        assertEquals(Strings.get(160) + "6B", ListRenderer.alert[0]);
        assertEquals("old", value(page));

        page = openPicker(2, "jpg,png", 6);
        select("notes.txt");
        // notes.txt is small enough, but its extension is not in the accept list, which gives
        // alert text 161 instead.
        view.node.onAction((byte) 102);
        assertEquals(Strings.get(161), ListRenderer.alert[0]);
        assertEquals("old", value(page));
    }

    @Test
    public void clearEmptiesTheInputAndReturns() throws Exception {
        HtmlWriter page = openPicker(2, null, -1);
        Phone.listed(view, null);
        view.node.onAction((byte) 103);
        assertEquals("", value(page));
        returned();
    }

    @Test
    public void copyContentCopiesFilesAndPhotosWithProgress() throws Exception {
        app = Phone.start();
        Phone.file("c/a.bin", "0123456789");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Index 1 of a count of 3 shows as [2/3] in the progress alert, followed by the copied and
        // total byte counts.
        FileBrowser.copyContent("/c/a.bin", out, app, null, 1, 3, false);
        assertEquals("0123456789", out.toString("UTF-8"));
        assertEquals(Strings.get(99) + " [2/3] 10B/10B", ListRenderer.alert[0]);

        HtmlWriter page = HtmlWriter.create();
        page.photos = new Vector();
        page.photos.addElement(new byte[] { 1 });
        page.photos.addElement(new byte[] { 7, 8, 9 });
        out.reset();
        // The number in the photo name picks element 1 of page.photos, and with these arguments
        // the alert carries no bracketed counter.
        FileBrowser.copyContent("photo://UC_Photo_1.png", out, app, page, 0, 1, true);
        assertArrayEquals(new byte[] { 7, 8, 9 }, out.toByteArray());
        assertEquals(Strings.get(99) + "3B/3B", ListRenderer.alert[0]);

        app.destroyApp(true);
        out.reset();
        // After destroyApp, the same copy writes no bytes.
        FileBrowser.copyContent("/c/a.bin", out, app, null, 0, 1, false);
        assertEquals(0, out.size());
    }
}
