package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A page: builds its records (list rows, text, inputs, styled blocks and lines) and lays them out
 * from top to bottom. A record's entry (a row's {label, path, attr}, a text, an input field) is in
 * entries, at the index stored in the record at ListRenderer.entryIndexOffset; the int after it is
 * a block's or line's style id, or the first-line indent of a text.
 */
public final class HtmlWriter {
    public static final int TEXT = 1;
    public static final int INPUT = 2;
    public static final int BLOCK = 3;
    public static final int END = 4;
    public static final int BREAK = 5;
    public static final int LINE = 6;

    public String name;
    public String title;
    public int type;
    public int columns;
    public int flags;
    public int margin = 2;
    public int scrollY;
    /** Height of the laid out content. */
    public int height;
    public int revision;
    public Font font = AppConfig.defaultFont;
    public int selectedIndex = -1;
    public RecordBuffer records = new RecordBuffer();
    public Vector entries = new Vector();
    public Form form = new Form();
    /** Images captured for upload (byte[] each), named by their index, as FileBrowser.copyContent reads them. */
    public Vector photos;
    public StyleProperties styles = new StyleProperties();

    /** Style id for the next block or line, -1 none. */
    private int nextStyle = -1;

    public static HtmlWriter create() {
        return new HtmlWriter();
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFlag(int bit) {
        // The bit must be 0..31.
        flags |= 1 << bit;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    /** Starts the body afresh. */
    public void beginBody() {
        // Styles, title and scroll position are kept; only records, entries, form and selection
        // start over.
        records = new RecordBuffer();
        entries.removeAllElements();
        form = new Form();
        selectedIndex = -1;
    }

    public void beginContent() {
        newLine();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void appendText(char[] text) {
        addRecord(TEXT, 0, 0, new String(text), 0);
    }

    public void newLine() {
        addRecord(BREAK, 0, 0, null, 0);
    }

    /** An inline CSS declaration list for the next block or line. */
    public void setStyle(String declarations) {
        // The style applies only to the next beginBlock or beginLine.
        nextStyle = styles.internStyle(new Attributes(declarations), 256);
    }

    public void beginBlock() {
        addRecord(BLOCK, 0, 0, null, nextStyle);
        // Reset so that later blocks carry no style unless setStyle is called again.
        nextStyle = -1;
    }

    public void endBlock() {
        addRecord(END, 0, 0, null, 0);
    }

    /** Starts a new line, as wide as its style says (the whole width by default). */
    public void beginLine() {
        addRecord(LINE, 0, 0, null, nextStyle);
        nextStyle = -1;
    }

    public void endList() {
        newLine();
    }

    /** Selects the first selectable record if none is, and lays the page out. */
    public void finish() {
        // The loop stops at the first selectable record and keeps an existing selection.
        for (int i = 0; selectedIndex == -1 && i < records.count; i++) {
            if (isSelectable(records, i)) selectedIndex = i;
        }
        layout(false, -1);
    }

    /**
     * A text input of the form: type 1 is a file input (filled by the file picker, with accept
     * types and a max file size, -1 none), others are typed in a TextBox of the constraints.
     */
    public void addInput(int type, String name, String label, String value, String acceptTypes, Font font,
            int constraints, int maxLength, int maxFileSize, int rows, int cols, boolean password) {
        // Field layout: name, value, accept types, max file size, max length, font, constraints,
        // type. ListRenderer.edit and the getters here read these indices. A null value is stored
        // as "".
        Object[] field = { name, value == null ? "" : value, acceptTypes, new Integer(maxFileSize),
                new Integer(maxLength), font, new Integer(constraints), new Integer(type) };
        form.fields.addElement(field);
        addRecord(INPUT, 0, 0, field, 0);
    }

    public void addHidden(char[] name, Object id, char[] value, int flags) {
        // A hidden field has a form entry but no record, so it is never drawn or selected.
        form.fields.addElement(new Object[] { new String(name), new String(value) });
    }

    public byte[] addRecord(int type, int width, int height, Object entry, int extra) {
        // Byte 0 is the type, the int at 1 the position, the int at 5 the size, then the entry
        // index and the extra int. With offset 9 a record is 17 bytes.
        byte[] record = new byte[ListRenderer.entryIndexOffset + 8];
        record[0] = (byte) type;
        // Width and height share one int, 16 bits each. Each must fit in 0..65535, or a height
        // would spill into the width bits.
        RecordBuffer.writeInt(record, 5, (width << 16) | height);
        int index = -1;
        if (entry != null) {
            entries.addElement(entry);
            index = entries.size() - 1;
        }
        // -1 marks a record with no entry.
        RecordBuffer.writeInt(record, ListRenderer.entryIndexOffset, index);
        RecordBuffer.writeInt(record, ListRenderer.entryIndexOffset + 4, extra);
        records.add(record);
        return record;
    }

    public static byte[] recordAt(RecordBuffer records, int i) {
        // A slot holds either the record itself or a RecordBuffer whose data is the record.
        return records.items[i] instanceof byte[] ? (byte[]) records.items[i] : ((RecordBuffer) records.items[i]).data;
    }

    public Object entryOf(byte[] record) {
        int index = RecordBuffer.readInt(record, ListRenderer.entryIndexOffset, 0);
        return index < 0 ? null : entries.elementAt(index);
    }

    /** Positions every record; width -1 is the screen width. */
    public void layout(boolean resetScroll, int width) {
        // x and y below are the pen: where the next record goes on the current line.
        if (width == -1) width = AppConfig.screenWidth;
        int lineHeight = StringUtil.lineHeight(font);
        int left = margin;
        int full = width - (margin << 1);
        int x = left;
        int y = 0;
        Vector openBlocks = new Vector();
        for (int i = 0; i < records.count; i++) {
            byte[] r = recordAt(records, i);
            switch (r[0]) {
                case TEXT:
                    String text = (String) entryOf(r);
                    int w = font.stringWidth(text);
                    // Text that fits on the rest of the line is placed inline at its own width.
                    if (x + w <= left + full) {
                        place(r, x, y, w, lineHeight);
                        x += w;
                    } else {
                        // Otherwise it wraps over the full width, its first line starting where
                        // the pen is. If the pen is 40 px in, that line gets 40 px less room.
                        Vector lines = Canvas.wrap(text, font, full, x - left);
                        // The indent goes into the extra slot, where paint reads it for drawText.
                        RecordBuffer.writeInt(r, ListRenderer.entryIndexOffset + 4, x - left);
                        place(r, left, y, full, lines.size() * lineHeight);
                        String last = (String) lines.lastElement();
                        // The pen moves to the end of the last line; a single line continues from
                        // the old x.
                        x = (lines.size() == 1 ? x : left) + font.stringWidth(last);
                        // y moves to the top of the last line, not below it, so more text can
                        // follow on that line.
                        y += (lines.size() - 1) * lineHeight;
                    }
                    break;
                case BLOCK:
                    // A block starts with zero width; its size is filled in at the matching END.
                    place(r, x, y, 0, lineHeight);
                    openBlocks.addElement(r);
                    break;
                case END:
                    if (openBlocks.size() > 0) {
                        byte[] block = (byte[]) openBlocks.lastElement();
                        openBlocks.removeElementAt(openBlocks.size() - 1);
                        int bx = RecordBuffer.readFirst(block, 1);
                        int by = RecordBuffer.readSecond(block, 1);
                        // A block closed on its first line is as wide as the pen has gone;
                        // otherwise it runs to the right edge. Its height runs to the bottom of
                        // the current line: started at y 0 and closed at y 30 with 15 px lines
                        // gives 45. An END without a BLOCK is ignored.
                        place(block, bx, by, y == by ? x - bx : left + full - bx, y + lineHeight - by);
                    }
                    break;
                case BREAK:
                case LINE:
                    // The pen moves down only from a non-empty line, so repeated breaks add no
                    // blank lines.
                    if (x > left) {
                        x = left;
                        y += lineHeight;
                    }
                    if (r[0] == LINE) {
                        int style = RecordBuffer.readInt(r, ListRenderer.entryIndexOffset, 1);
                        // The width property (12) is converted against the full width; when it is
                        // unset or gives 0 the line spans the full width.
                        int lineWidth = style >= 0 ? styles.toPixels(style, 12, full) : 0;
                        place(r, left, y, lineWidth > 0 ? lineWidth : full, lineHeight);
                    }
                    break;
                default:
                    // list rows keep their size; an input takes a line of its own
                    if (x > left) {
                        x = left;
                        y += lineHeight;
                    }
                    // An input is one line plus 4 px, for the 2 px inset paintPage draws its text
                    // with.
                    int h = r[0] == INPUT ? lineHeight + 4 : RecordBuffer.readSecond(r, 5);
                    place(r, left, y, r[0] == INPUT ? full : RecordBuffer.readFirst(r, 5), h);
                    y += h;
                    break;
            }
        }
        // An unfinished last line still adds its height.
        height = x > left ? y + lineHeight : y;
        if (resetScroll) scrollY = 0;
    }

    private static void place(byte[] record, int x, int y, int width, int height) {
        RecordBuffer.writeInt(record, 1, (x << 16) | y);
        RecordBuffer.writeInt(record, 5, (width << 16) | height);
    }

    /** List rows and inputs. */
    public boolean isSelectable(RecordBuffer records, int i) {
        int type = recordAt(records, i)[0];
        // 57 is the list row type that FileBrowser.paintItem draws.
        return type == 57 || type == INPUT;
    }

    /** The selected input, or null. */
    private Object[] focusedInput() {
        if (selectedIndex < 0 || selectedIndex >= records.count) return null;
        byte[] r = recordAt(records, selectedIndex);
        return r[0] == INPUT ? (Object[]) entryOf(r) : null;
    }

    public String getAcceptTypes() {
        Object[] input = focusedInput();
        return input == null ? null : (String) input[2];
    }

    public int getMaxFileSize() {
        Object[] input = focusedInput();
        return input == null ? -1 : ((Integer) input[3]).intValue();
    }

    public void setValue(char[] value) {
        Object[] input = focusedInput();
        if (input != null) input[1] = new String(value);
        // The revision goes up even when no input is focused.
        revision++;
    }

    /** A Vector of byte arrays: its size, then each array's length and bytes. */
    public static void writeList(DataOutputStream dos, Vector list) throws IOException {
        // The format is a count, then each array's length and bytes; readList reads in the same
        // order.
        dos.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            byte[] bytes = (byte[]) list.elementAt(i);
            dos.writeInt(bytes.length);
            dos.write(bytes);
        }
    }

    public static Vector readList(DataInputStream dis) throws IOException {
        int size = dis.readInt();
        // A negative count makes the Vector constructor throw IllegalArgumentException.
        Vector list = new Vector(size);
        for (int i = 0; i < size; i++) {
            byte[] bytes = new byte[dis.readInt()];
            dis.readFully(bytes);
            list.addElement(bytes);
        }
        return list;
    }
}
