package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void startListsRootsAndEntersOne() throws Exception {
        AppConfig app = Phone.start();
        Phone.file("c/b.txt", "b");
        Phone.file("c/a/x.txt", "x");
        ListRenderer view = Phone.view(app);
        HtmlWriter roots = Phone.listed(view, null);
        assertEquals("c,e", Phone.labels(roots));
        assertNull(view.getLeftCommand());
        assertEquals("Back", view.getRightCommand().label);

        Phone.press(view, Canvas.FIRE);
        HtmlWriter c = Phone.listed(view, roots);
        assertEquals("...,a,b.txt", Phone.labels(c));
        assertEquals("/c/", view.node.label);
        assertEquals("Options", view.getLeftCommand().label);
    }
}
