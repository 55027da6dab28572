package unnamed;

import javax.microedition.lcdui.Image;

/** Icons and colours of the screens. The icon art is missing: the icons are blank placeholders. */
public final class Resources {
    /** Colour table; 250 is the text of a list row. */
    public static int[] colors = new int[251];

    private static Image[] icons = new Image[29];

    /** 26 folder, 27 parent folder, 28 file. The art is missing: each is a blank placeholder. */
    public static synchronized Image getIcon(int id) {
        // Each icon is made on first use and then reused. Ids outside 0 to 28 throw
        // ArrayIndexOutOfBoundsException.
        if (icons[id] == null) icons[id] = Image.createImage(13, 13);
        return icons[id];
    }
}
