package unnamed;

/**
 * The CSS properties of one element, by the numbers StyleProperties reads: 0 colour, 4 background
 * colour, 7 size level, 10 font family, 11 font size, 12 width. A value has a unit (1 percent, 0 a
 * plain number, 3 em, 4 ex, 2 cm, 5 in, 6 mm, 7 pc, 8 pt, 9 px, 16 keyword, 17 colour) and is kept
 * in thousandths, a colour as its RGB and a keyword as its number.
 */
public final class Attributes {
    /**
     * Holds no properties, as its constructor leaves every slot unset.
     */
    public static final Attributes DEFAULT_ATTRS = new Attributes();

    /** Dots per inch of the screen, for the absolute units. */
    public static int dpi = 96;

    private static final String[] NAMES = { "color", "background-color", "font-size", "width" };
    /**
     * Parallel to NAMES: "color" is property 0, "background-color" 4, "font-size" 11, "width" 12.
     */
    private static final int[] PROPERTIES = { 0, 4, 11, 12 };
    private static final String[] UNITS = { "%", "cm", "em", "ex", "in", "mm", "pc", "pt", "px" };
    /**
     * Parallel to UNITS, so "%" gives type 1 and "px" type 9.
     */
    private static final int[] UNIT_TYPES = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    private static final String[] KEYWORDS = { "medium", "xx-small", "x-small", "small", "large", "larger", "smaller" };
    /**
     * Parallel to KEYWORDS; a keyword's number is stored as its value.
     */
    private static final int[] KEYWORD_VALUES = { 10, 60, 61, 62, 63, 66, 67 };

    /**
     * Indexed by property number, so numbers run 0..63; a type of -1 marks a property as unset.
     */
    private int[] types = new int[64];
    private int[] values = new int[64];

    public Attributes() {
        for (int i = 0; i < types.length; i++) types[i] = -1;
    }

    /** Parses a declaration list such as "background-color:#1874CD;width:100%". */
    public Attributes(String declarations) {
        this();
        String[] parts = StringUtil.split(declarations, ";");
        for (int i = 0; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            // A declaration without a colon is skipped; properties not in NAMES are ignored.
            if (colon < 0) continue;
            String name = parts[i].substring(0, colon).trim().toLowerCase();
            String value = parts[i].substring(colon + 1).trim().toLowerCase();
            for (int p = 0; p < NAMES.length; p++) {
                // A name given twice is set twice, so the later value that parses wins.
                if (NAMES[p].equals(name)) set(PROPERTIES[p], value);
            }
        }
    }

    private void set(int property, String value) {
        try {
            if (value.startsWith("#")) {
                types[property] = 17;
                // "#1874cd" gives 0x1874CD.
                values[property] = Integer.parseInt(value.substring(1), 16);
                return;
            }
            for (int k = 0; k < KEYWORDS.length; k++) {
                if (KEYWORDS[k].equals(value)) {
                    types[property] = 16;
                    values[property] = KEYWORD_VALUES[k];
                    return;
                }
            }
            // With no unit suffix the number is plain (type 0): "12" gives type 0, value 12000.
            int type = 0;
            for (int u = 0; u < UNITS.length; u++) {
                if (value.endsWith(UNITS[u])) {
                    type = UNIT_TYPES[u];
                    value = value.substring(0, value.length() - UNITS[u].length()).trim();
                    break;
                }
            }
            values[property] = toThousandths(value);
            // The type is stored only after the number parses, so a bad number leaves the type as
            // it was.
            types[property] = type;
        } catch (NumberFormatException e) {
            // a value that is not understood leaves the property unset
        }
    }

    /** "1.5" gives 1500. */
    private static int toThousandths(String number) {
        int dot = number.indexOf('.');
        if (dot < 0) return Integer.parseInt(number) * 1000;
        // The fraction is padded and cut to three digits: "1.5" gives "500", "2.12345" gives
        // "123". Further digits are dropped, not rounded.
        String fraction = (number.substring(dot + 1) + "000").substring(0, 3);
        // ".5" has no whole part and gives 500.
        int whole = dot == 0 ? 0 : Integer.parseInt(number.substring(0, dot));
        int thousandths = Integer.parseInt(fraction);
        // For a negative number the fraction is subtracted: "-1.5" gives -1000 - 500 = -1500, and
        // "-0.5" gives 0 - 500 = -500.
        return number.startsWith("-") ? whole * 1000 - thousandths : whole * 1000 + thousandths;
    }

    public boolean isEmpty() {
        return getIndex() < 0;
    }

    /** The highest property set, -1 for none. */
    public int getIndex() {
        // Scans down from the top so the first slot found is the highest.
        for (int i = types.length - 1; i >= 0; i--) {
            if (types[i] != -1) return i;
        }
        return -1;
    }

    public boolean has(int property) {
        return types[property] != -1;
    }

    /** The unit of the property, -1 when it is not set. */
    public int getType(int property) {
        return types[property];
    }

    public int getRawValue(int property) {
        return values[property];
    }
}
