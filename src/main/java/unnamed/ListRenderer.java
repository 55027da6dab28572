/*
 * Keeps one view's stack of pages and draws the last one between a top bar with the page title and
 * a bottom bar with the two soft-key labels, then the open options menu, popup and alert on top.
 * Key presses are turned into game actions and passed to the node; the node can hand UP, DOWN and
 * FIRE back to handleKey, which moves the selection, scrolls it into view or opens a TextBox on an
 * input. Records are read with the byte layout HtmlWriter writes: type at 0, position at 1, size
 * at 5, entry index at entryIndexOffset.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * The screen of one view: a stack of pages, the node that handles its keys, two soft keys, the
 * node's options menu, a popup and an alert.
 */
public final class ListRenderer extends javax.microedition.lcdui.Canvas implements CommandListener {
    /** Where a record holds the index of its entry in page.entries. */
    public static int entryIndexOffset = 9;

    /**
     * Colours as 0xRRGGBB for Graphics.setColor: page background and alert box, both bars and
     * alert border, and the fill behind the selected record.
     */
    static final int BACKGROUND = 0xffffff;
    static final int BAR = 0x1874cd;
    static final int SELECTION = 0xc6e2ff;

    /** The alert shown over whichever view is current, until the next key. */
    static String[] alert = null;

    public Node node;
    public Menu optionsMenu;
    public Menu popup;
    /**
     * AppConfig.showNode sets this to the view shown before, and AppConfig.returnToPrevious goes
     * back to it.
     */
    public ListRenderer previousView;

    private AppConfig app;
    /**
     * Pages in the order shown; the last one is drawn and gets the keys.
     */
    private Vector pages = new Vector();
    private Command leftCommand;
    private Command rightCommand;

    /** The TextBox editing an input, and the field it edits. */
    private TextBox editor;
    private Object[] editedField;
    /**
     * Kept in a field so commandAction can tell OK from Back by identity.
     */
    javax.microedition.lcdui.Command okCommand = new javax.microedition.lcdui.Command(Strings.get(29), javax.microedition.lcdui.Command.OK, 1);

    public ListRenderer(AppConfig app) {
        this.app = app;
        // Full screen, so paint draws the title and soft-key bars itself.
        setFullScreenMode(true);
    }

    public void showPage(HtmlWriter page) {
        pages.addElement(page);
        refresh();
    }

    public HtmlWriter currentPage() {
        return pages.size() == 0 ? null : (HtmlWriter) pages.lastElement();
    }

    public void closePage() {
        if (pages.size() > 0) pages.removeElementAt(pages.size() - 1);
        refresh();
    }

    /** Goes -steps pages back; the first page stays. */
    public void goBack(byte steps) {
        // steps is negative: with 3 pages and steps -5, two pages go and the loop stops at one.
        for (int i = steps; i < 0 && pages.size() > 1; i++) pages.removeElementAt(pages.size() - 1);
        refresh();
    }

    public void refresh() {
        repaint();
    }

    public void setCommands(Command left, Command right) {
        leftCommand = left;
        rightCommand = right;
        refresh();
    }

    public Command getLeftCommand() {
        return leftCommand;
    }

    public Command getRightCommand() {
        return rightCommand;
    }

    /** Sets the value of the focused input of the current page. */
    public void setText(String text) {
        currentPage().setValue(StringUtil.toChars(text));
        refresh();
    }

    public void showAlert(String[] lines) {
        alert = lines;
        refresh();
    }

    /**
     * True while it shows a yes/no popup for action; choosing yes sends the action to the node
     * again, and that time it returns false.
     */
    public boolean confirmAction(byte menuId, byte action, Object data) {
        // The second call, made after yes was chosen in the popup this method opened, finds state
        // 0 and chosen equal to action; it drops the popup and returns false so the node carries
        // the action out.
        if (popup != null && popup.state == 0 && popup.chosen == action) {
            popup = null;
            return false;
        }
        popup = new Menu(2, menuId, app);
        popup.addItem(Strings.get(150), action, data);
        popup.addItem(Strings.get(151), (byte) 0, null);
        popup.show(this);
        return true;
    }

    /** Soft keys and digits go to the node as they are; other keys as game actions. */
    protected void keyPressed(int keyCode) {
        // A key press while an alert shows only dismisses it; the node does not see that key.
        if (alert != null) {
            alert = null;
            refresh();
            return;
        }
        int key = keyCode;
        // -6, -7 and -8 and the digits '0' to '9' pass through unchanged; every other code becomes
        // a game action such as UP or FIRE.
        if (keyCode != -6 && keyCode != -7 && keyCode != -8 && (keyCode < '0' || keyCode > '9')) {
            key = getGameAction(keyCode);
        }
        node.onKey(key, new int[1]);
    }

    /** UP and DOWN move over the selectable records; FIRE on a text input edits it. */
    public void handleKey(int key, int[] extra) {
        HtmlWriter page = currentPage();
        if (page == null) return;
        if (key == UP || key == DOWN) {
            int step = key == UP ? -1 : 1;
            // Walks from the selection in the direction of the key to the nearest selectable
            // record; at either end nothing changes.
            for (int i = page.selectedIndex + step; i >= 0 && i < page.records.count; i += step) {
                if (page.isSelectable(page.records, i)) {
                    page.selectedIndex = i;
                    scrollTo(page, HtmlWriter.recordAt(page.records, i));
                    break;
                }
            }
        } else if (key == FIRE && page.selectedIndex >= 0 && page.selectedIndex < page.records.count) {
            byte[] record = HtmlWriter.recordAt(page.records, page.selectedIndex);
            if (record[0] == HtmlWriter.INPUT) edit((Object[]) page.entryOf(record));
        }
        refresh();
    }

    private void scrollTo(HtmlWriter page, byte[] record) {
        int y = RecordBuffer.readSecond(record, 1);
        int bottom = y + RecordBuffer.readSecond(record, 5);
        int view = viewHeight();
        // With scrollY 0, a view of 200 and a record at y 250 with height 20, the bottom 270 is
        // past 200, so scrollY becomes 70.
        if (y < page.scrollY) page.scrollY = y;
        if (bottom > page.scrollY + view) page.scrollY = bottom - view;
    }

    private void edit(Object[] field) {
        // Type 1 is a file input, filled by the file picker and not typed.
        if (((Integer) field[7]).intValue() == 1) return;
        editedField = field;
        editor = new TextBox(currentPage().title, (String) field[1], ((Integer) field[4]).intValue(),
                ((Integer) field[6]).intValue());
        editor.addCommand(okCommand);
        editor.addCommand(new javax.microedition.lcdui.Command(Strings.get(8), javax.microedition.lcdui.Command.BACK, 1));
        editor.setCommandListener(this);
        Display.getDisplay(app).setCurrent(editor);
    }

    /** The TextBox's OK writes the value back; either command returns here. */
    public void commandAction(javax.microedition.lcdui.Command c, Displayable d) {
        if (c == okCommand) {
            // Writes straight into the field array the page holds, and bumps the page's revision.
            editedField[1] = editor.getString();
            currentPage().revision++;
        }
        Display.getDisplay(app).setCurrent(this);
    }

    /** Commands the node does not handle: their id goes to the node as an action. */
    public void handleCommand(Command command) {
        node.onAction((byte) command.id);
    }

    /** Appends a list row of type and size whose entry is {label, path, attr bytes}. */
    public static void addRow(HtmlWriter page, int type, int width, int height, Object[] entry) {
        page.addRecord(type, width, height, entry, 0);
    }

    private int barHeight() {
        return StringUtil.lineHeight(Font.getDefaultFont()) + 2;
    }

    private int viewHeight() {
        return getHeight() - 2 * barHeight();
    }

    protected void paint(Graphics g) {
        Canvas canvas = new Canvas(g);
        int width = getWidth();
        int bar = barHeight();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, width, getHeight());
        HtmlWriter page = currentPage();
        if (page != null) paintPage(canvas, page, bar);
        // paintPage leaves its clip set, so the whole screen is opened again before the bars are
        // drawn over it.
        g.setClip(0, 0, width, getHeight());
        g.setFont(Font.getDefaultFont());
        g.setColor(BAR);
        g.fillRect(0, 0, width, bar);
        g.fillRect(0, getHeight() - bar, width, bar);
        g.setColor(BACKGROUND);
        // A page without a title shows the node's label instead.
        String title = page != null && page.title != null ? page.title : node != null ? node.label : null;
        canvas.setFont(Font.getDefaultFont());
        if (title != null) canvas.drawText(title, 2, 1, width - 4, bar, 1, 0, "...", true, 0);
        if (leftCommand != null) g.drawString(leftCommand.label, 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
        if (rightCommand != null) g.drawString(rightCommand.label, width - 2, getHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
        // Menus and popup are drawn only in state 1, above the bottom bar; the alert comes last so
        // it covers them.
        if (optionsMenu != null && optionsMenu.state == 1) optionsMenu.paint(g, width, getHeight() - bar);
        if (popup != null && popup.state == 1) popup.paint(g, width, getHeight() - bar);
        if (alert != null) paintAlert(canvas, width);
    }

    private void paintPage(Canvas canvas, HtmlWriter page, int top) {
        Graphics g = canvas.g;
        g.setClip(0, top, getWidth(), viewHeight());
        // Moves page coordinates onto the screen: with top 18 and scrollY 40, a record at y 40 is
        // drawn at y 18.
        g.translate(0, top - page.scrollY);
        for (int i = 0; i < page.records.count; i++) {
            byte[] r = HtmlWriter.recordAt(page.records, i);
            int x = RecordBuffer.readFirst(r, 1);
            int y = RecordBuffer.readSecond(r, 1);
            int w = RecordBuffer.readFirst(r, 5);
            int h = RecordBuffer.readSecond(r, 5);
            // The highlight is filled before the record's content so the content is drawn on top
            // of it.
            if (i == page.selectedIndex) {
                g.setColor(SELECTION);
                g.fillRect(x, y, w, h);
            }
            // Colour and font are set again for each record because a row or block may have
            // changed them.
            canvas.setColor(Resources.colors[250]);
            canvas.setFont(page.font);
            switch (r[0]) {
                case 57:
                    FileBrowser.paintItem(canvas, page, r, page.entryOf(r));
                    break;
                case HtmlWriter.TEXT:
                    // The extra int holds the first-line indent that HtmlWriter.layout stored when
                    // the text was wrapped.
                    canvas.drawText((String) page.entryOf(r), x, y, w, h, Integer.MAX_VALUE, 0, null, false,
                            RecordBuffer.readInt(r, entryIndexOffset, 1));
                    break;
                case HtmlWriter.INPUT:
                    Object[] field = (Object[]) page.entryOf(r);
                    g.drawRect(x, y, w - 1, h - 1);
                    canvas.drawText((String) field[1], x + 2, y + 2, w - 4, h - 4, 1, 0, "...", true, 0);
                    break;
                case HtmlWriter.BLOCK:
                case HtmlWriter.LINE:
                    int style = RecordBuffer.readInt(r, entryIndexOffset, 1);
                    // Property 4 is the background colour; -1 means it is not set and skips the
                    // fill.
                    if (style >= 0 && page.styles.getValue(style, 4) != -1) {
                        g.setColor(page.styles.getValue(style, 4));
                        g.fillRect(x, y, w, h);
                    }
                    break;
                default:
                    break;
            }
        }
        // The opposite translation puts the origin back for the bars.
        g.translate(0, page.scrollY - top);
    }

    private void paintAlert(Canvas canvas, int width) {
        Graphics g = canvas.g;
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        for (int i = 0; i < alert.length; i++) {
            Vector wrapped = Canvas.wrap(alert[i], font, width - 12, 0);
            for (int j = 0; j < wrapped.size(); j++) lines.addElement(wrapped.elementAt(j));
        }
        // Three lines of a 16-pixel font give a box 56 high; on a 320-pixel screen it starts at y
        // 132.
        int h = lines.size() * font.getHeight() + 8;
        int y = (getHeight() - h) / 2;
        g.setColor(BACKGROUND);
        g.fillRect(2, y, width - 4, h);
        g.setColor(BAR);
        g.drawRect(2, y, width - 5, h - 1);
        g.setColor(0);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), 6, y + 4 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
