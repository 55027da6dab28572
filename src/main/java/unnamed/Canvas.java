package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws on a Graphics with the current font, wrapping and cutting text to fit. */
public final class Canvas {
    public Graphics g;
    private Font font = Font.getDefaultFont();

    public Canvas(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public void setColor(int color) {
        g.setColor(color);
    }

    public void setFont(Font font) {
        if (font != null) this.font = font;
        g.setFont(this.font);
    }

    /**
     * Draws text wrapped to width, at most maxLines lines; the first line starts indent pixels in.
     * A cut text ends with the ellipsis. vAlign Graphics.VCENTER centres the lines in height; clip
     * keeps the drawing inside the box.
     */
    public void drawText(String text, int x, int y, int width, int height, int maxLines, int vAlign,
            String ellipsis, boolean clip, int indent) {
        Vector lines = wrap(text, font, width, indent);
        int count = Math.min(lines.size(), maxLines);
        int lineHeight = font.getHeight();
        // Lines taller than the box give a negative offset, so they start above y.
        if (vAlign == Graphics.VCENTER) y += (height - count * lineHeight) / 2;
        // The clip is saved here because clipRect only narrows it; it is restored after drawing.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (clip) g.clipRect(x, y, width, height);
        for (int i = 0; i < count; i++) {
            String line = (String) lines.elementAt(i);
            // Only the last drawn line takes the ellipsis, and only when lines were left out.
            if (i == count - 1 && count < lines.size() && ellipsis != null) {
                // The first line has indent pixels less room.
                int room = width - (i == 0 ? indent : 0) - font.stringWidth(ellipsis);
                while (line.length() > 0 && font.stringWidth(line) > room) line = line.substring(0, line.length() - 1);
                line = line + ellipsis;
            }
            g.drawString(line, x + (i == 0 ? indent : 0), y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (clip) g.setClip(cx, cy, cw, ch);
    }

    /** Breaks text into lines of at most width pixels; the first line has indent pixels less. */
    public static Vector wrap(String text, Font font, int width, int indent) {
        Vector lines = new Vector();
        int start = 0;
        int room = width - indent;
        while (start < text.length()) {
            // Every line takes at least one character, even one wider than the room; otherwise a
            // narrow width would loop forever.
            int end = start + 1;
            while (end < text.length() && font.substringWidth(text, start, end + 1 - start) <= room) end++;
            lines.addElement(text.substring(start, end));
            start = end;
            // Only the first line is indented.
            room = width;
        }
        // Empty text still gives one empty line, so callers can take lastElement().
        if (lines.size() == 0) lines.addElement("");
        return lines;
    }
}
