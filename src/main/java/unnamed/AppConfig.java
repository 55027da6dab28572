package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/** The application: starts the file browser and shows its views and messages. */
public class AppConfig extends MIDlet implements ProgressListener {
    public static int screenWidth;
    public static Font defaultFont;

    /** The view on the screen. */
    private ListRenderer current = null;
    private boolean running = true;

    protected void startApp() {
        // startApp runs again after pauseApp; once a view exists it returns, so the view stack is
        // not rebuilt.
        if (current != null) return;
        defaultFont = Font.getDefaultFont();
        ListRenderer renderer = new ListRenderer(this);
        // The width is read once from the first view; HtmlWriter.layout uses it whenever it is
        // given width -1.
        screenWidth = renderer.getWidth();
        showNode(new FileBrowser(this, renderer, 0, 0));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    /** Shows the node in its view, in front of the view shown before. */
    public void showNode(Node node) {
        ListRenderer renderer = node.renderer;
        renderer.node = node;
        renderer.optionsMenu = node.optionsMenu;
        // This must be read before current changes, or the new view would point back at itself.
        renderer.previousView = current;
        current = renderer;
        // The node is told it is shown before its view is put on the display.
        node.onShow(null);
        Display.getDisplay(this).setCurrent(renderer);
    }

    public void showMessage(String text) {
        current.showAlert(new String[] { text });
    }

    public void showFailure() {
        showMessage(Strings.get(86));
    }

    public void showSuccess() {
        showMessage(Strings.get(87));
    }

    /** Shows the view shown before; with none, the application ends. */
    public void returnToPrevious() {
        // The first view has no previous view, so going back from it ends the application.
        if (current.previousView == null) {
            destroyApp(true);
            notifyDestroyed();
            return;
        }
        current = current.previousView;
        Display.getDisplay(this).setCurrent(current);
    }

    public ListRenderer getPreviousView() {
        return current.previousView;
    }

    public boolean isRunning() {
        return running;
    }

    public void setMessage(String message) {
        showMessage(message);
    }
}
