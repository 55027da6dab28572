package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A list of actions shown over a view; the chosen action goes to the view's node. */
public final class Menu {
    /** 1 while the menu is open. */
    public int state = 0;
    /** The action chosen last, -1 none. */
    public byte chosen = -1;

    /** Each item is {label, Byte action}. */
    private Vector items = new Vector();
    private int rows;
    private int selected = 0;
    private ListRenderer renderer;

    /** rows: how many items show at once; id names the menu. */
    public Menu(int rows, int id, AppConfig app) {
        this.rows = rows;
    }

    public void addItem(String label, byte action, Object data) {
        items.addElement(new Object[] { label, new Byte(action) });
    }

    public void show(ListRenderer renderer) {
        this.renderer = renderer;
        selected = 0;
        state = 1;
        renderer.refresh();
    }

    public void hide() {
        state = 0;
        if (renderer != null) renderer.refresh();
    }

    /** UP and DOWN move, FIRE or the left soft key choose, the right soft key closes. */
    public void handleKey(int key) {
        int count = items.size();
        if (key == ListRenderer.UP) {
            // Adding count before subtracting keeps the remainder non-negative: with 5 items, UP
            // from 0 goes to 4.
            selected = (selected + count - 1) % count;
        } else if (key == ListRenderer.DOWN) {
            selected = (selected + 1) % count;
        } else if (key == ListRenderer.FIRE || key == -6) {
            // The left soft key (-6) chooses like FIRE; the right soft key (-7) closes below.
            chosen = ((Byte) ((Object[]) items.elementAt(selected))[1]).byteValue();
            // The menu is hidden before the node gets the action, so the action runs with state
            // already 0.
            hide();
            renderer.node.onAction(chosen);
        } else if (key == -7) {
            hide();
        }
        // Runs after every key, including keys the menu does not handle.
        renderer.refresh();
    }

    /** Draws the open menu from the left, its bottom at bottom. */
    public void paint(Graphics g, int width, int bottom) {
        Font font = Font.getDefaultFont();
        int lineHeight = font.getHeight() + 2;
        // Scrolls so the selected item sits on the last shown row: with rows 4 and selected 6,
        // first is 3.
        int first = selected < rows ? 0 : selected - rows + 1;
        int shown = Math.min(rows, items.size());
        int menuWidth = width * 3 / 4;
        // Two extra pixels make room for the border: 3 items of 14-pixel lines start 44 pixels
        // above bottom.
        int top = bottom - shown * lineHeight - 2;
        g.setFont(font);
        g.setColor(ListRenderer.BACKGROUND);
        g.fillRect(0, top, menuWidth, bottom - top);
        g.setColor(ListRenderer.BAR);
        g.drawRect(0, top, menuWidth - 1, bottom - top - 1);
        for (int i = 0; i < shown; i++) {
            int y = top + 1 + i * lineHeight;
            if (first + i == selected) {
                g.setColor(ListRenderer.SELECTION);
                g.fillRect(1, y, menuWidth - 2, lineHeight);
            }
            // Item text is always black, selected or not.
            g.setColor(0);
            g.drawString((String) ((Object[]) items.elementAt(first + i))[0], 4, y + 1, Graphics.TOP | Graphics.LEFT);
        }
    }
}
