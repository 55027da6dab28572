/*
 * Checks the browser's file actions from a listing of /c/: copy and paste, rename through a form
 * and a TextBox, delete with a confirmation popup, the attributes page, and opening a file through
 * the platform. Actions are sent straight to view.node.onAction by their byte codes. Results are
 * read from the alert text, the listed labels and the files under Phone.root. message clears the
 * alert, so the next wait sees only a new one.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

public class FileActionsTest {
    private AppConfig app;
    private ListRenderer view;

    @After
    public void dismiss() {
        ListRenderer.alert = null;
    }

    /** Starts the browser in /c/ with a.txt and the folder d, and selects a.txt. */
    private HtmlWriter openC() throws Exception {
        app = Phone.start();
        Phone.file("c/a.txt", "hello");
        new File(Phone.root, "c/d").mkdir();
        view = Phone.view(app);
        HtmlWriter roots = Phone.listed(view, null);
        Phone.press(view, Canvas.FIRE);
        HtmlWriter c = Phone.listed(view, roots);
        // Folders come before files, so the order is ..., d, a.txt, and two DOWN presses from the
        // first row select a.txt.
        assertEquals("...,d,a.txt", Phone.labels(c));
        Phone.press(view, Canvas.DOWN);
        Phone.press(view, Canvas.DOWN);
        return c;
    }

    private String message() throws InterruptedException {
        Phone.until(() -> ListRenderer.alert != null);
        String text = ListRenderer.alert[0];
        ListRenderer.alert = null;
        return text;
    }

    @Test
    public void copyThenPasteInAnotherFolder() throws Exception {
        HtmlWriter c = openC();
        // Action 23 marks the selected file for copying and shows Strings.get(510).
        view.node.onAction((byte) 23);
        assertEquals(Strings.get(510), message());
        // UP moves from a.txt to d, and FIRE opens /c/d/, where action 3 pastes the copy.
        Phone.press(view, Canvas.UP);
        Phone.press(view, Canvas.FIRE);
        HtmlWriter d = Phone.listed(view, c);
        view.node.onAction((byte) 3);
        assertEquals(Strings.get(515), message());
        assertEquals("...,a.txt", Phone.labels(Phone.listed(view, d)));
        // Five bytes, the length of "hello", show that the content was copied and not just the
        // name.
        assertEquals(5, new File(Phone.root, "c/d/a.txt").length());

        // A listing still loading shows a page with no row selected: copy then does nothing.
        view.showPage(HtmlWriter.create());
        view.node.onAction((byte) 23);
        assertNull(ListRenderer.alert);
    }

    @Test
    public void pasteWithNothingMarkedSaysSo() throws Exception {
        openC();
        // With nothing copied first, paste shows Strings.get(511) instead.
        view.node.onAction((byte) 3);
        assertEquals(Strings.get(511), message());
    }

    @Test
    public void renameEditsTheNameAndRenames() throws Exception {
        HtmlWriter c = openC();
        view.node.onAction((byte) 24);
        HtmlWriter page = view.currentPage();
        assertEquals("ext:fls-rename", page.name);
        // Form value 1 holds the new name and is filled in with the selected file's name.
        assertEquals("a.txt", page.form.getValues()[1][0]);
        assertEquals(Strings.get(29), view.getLeftCommand().label);

        Phone.press(view, Canvas.FIRE);
        Phone.until(() -> Display.getDisplay(app).getCurrent() instanceof TextBox);
        TextBox box = (TextBox) Display.getDisplay(app).getCurrent();
        assertEquals("a.txt", box.getString());
        box.setString("b.txt");
        // A command other than view.okCommand leaves the form value unchanged; only okCommand
        // copies the TextBox text back.
        view.commandAction(new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1), box);
        assertEquals("a.txt", page.form.getValues()[1][0]);
        view.commandAction(view.okCommand, box);
        assertEquals("b.txt", page.form.getValues()[1][0]);

        // The left soft key on the rename page applies the rename and shows Strings.get(87), and
        // then the listing reloads with b.txt.
        view.keyPressed(-6);
        assertEquals(Strings.get(87), message());
        assertEquals("...,d,b.txt", Phone.labels(Phone.listed(view, page)));
        assertTrue(new File(Phone.root, "c/b.txt").exists());
    }

    @Test
    public void renameToAnEmptyNameFailsAndBackReturns() throws Exception {
        HtmlWriter c = openC();
        view.node.onAction((byte) 24);
        // setText puts an empty name into the form without a TextBox; applying it shows
        // Strings.get(86) and leaves a.txt in place.
        view.setText("");
        view.keyPressed(-6);
        assertEquals(Strings.get(86), message());
        assertTrue(new File(Phone.root, "c/a.txt").exists());

        HtmlWriter listing = Phone.listed(view, c);
        Phone.press(view, Canvas.DOWN);
        Phone.press(view, Canvas.DOWN);
        view.node.onAction((byte) 24);
        // -7 on the rename page returns to the very same listing page object and brings back the
        // listing's left command.
        view.keyPressed(-7);
        assertSame(listing, view.currentPage());
        assertEquals(Strings.get(3), view.getLeftCommand().label);
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        HtmlWriter c = openC();
        view.node.onAction((byte) 21);
        // Action 21 opens the popup instead of deleting; DOWN then FIRE picks the second choice,
        // which keeps both the file and the page.
        assertEquals(1, view.popup.state);
        Phone.press(view, Canvas.DOWN);
        Phone.press(view, Canvas.FIRE);
        assertTrue(new File(Phone.root, "c/a.txt").exists());
        assertSame(c, view.currentPage());

        // Key code -8 followed by FIRE deletes a.txt, shows Strings.get(87) and leaves the view on
        // the display.
        view.keyPressed(-8);
        Phone.press(view, Canvas.FIRE);
        assertEquals(Strings.get(87), message());
        assertEquals("...,d", Phone.labels(Phone.listed(view, c)));
        assertFalse(new File(Phone.root, "c/a.txt").exists());
        assertSame(view, Display.getDisplay(app).getCurrent());
    }

    @Test
    public void attributesShowOnColouredLabels() throws Exception {
        HtmlWriter c = openC();
        view.node.onAction((byte) 25);
        HtmlWriter page = view.currentPage();
        assertEquals("ext:fls-attribute", page.name);
        java.util.List<Integer> colours = new java.util.ArrayList<Integer>();
        // Each BLOCK record holds a style index as int 1 after entryIndexOffset, and value 4 of
        // that style is read as its colour.
        for (int i = 0; i < page.records.count; i++) {
            byte[] r = HtmlWriter.recordAt(page.records, i);
            if (r[0] == HtmlWriter.BLOCK) colours.add(page.styles.getValue(RecordBuffer.readInt(r, ListRenderer.entryIndexOffset, 1), 4));
        }
        String text = text(page);
        // TEXT records alternate label and value; the date value is skipped between the two checks
        // because it depends on when the file was written.
        assertTrue(text, text.startsWith("Name:|a.txt|Folder:|/c/|Size:|5B|Date:|"));
        assertTrue(text, text.endsWith("Readable:|Yes|Writable:|Yes|Hidden:|No|"));
        assertEquals(java.util.Arrays.asList(0x1874CD, 0x1874CD, 0x63B8FF), colours);

        view.keyPressed(-7);
        assertSame(c, view.currentPage());

        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(Phone.root, "c/d/big.bin"), "rw")) {
            // setLength makes a 3 GiB file without writing it, and formatSize gives 3221225472 *
            // 10 / 1048576 = 30720 tenths, printed "3072.0MB".
            big.setLength(3L << 30);
        }
        Phone.press(view, Canvas.UP);
        Phone.press(view, Canvas.FIRE);
        Phone.listed(view, c);
        // In /c/d/ the rows are ... and big.bin, so one DOWN selects the file.
        Phone.press(view, Canvas.DOWN);
        view.node.onAction((byte) 25);
        text = text(view.currentPage());
        assertTrue(text, text.startsWith("Name:|big.bin|Folder:|/c/d/|Size:|3072.0MB|"));
    }

    private static String text(HtmlWriter page) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < page.records.count; i++) {
            byte[] r = HtmlWriter.recordAt(page.records, i);
            if (r[0] == HtmlWriter.TEXT) text.append(page.entryOf(r)).append('|');
        }
        return text.toString();
    }

    @Test
    public void openHandsTheFileToThePlatform() throws Exception {
        openC();
        view.node.onAction((byte) 104);
        assertEquals(java.util.Arrays.asList("file:///c/a.txt"), Phone.requests);
    }
}
