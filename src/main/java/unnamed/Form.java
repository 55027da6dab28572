package unnamed;

import java.util.Vector;

/** The fields of a page in the order they were added; a field is {name, value, ...}. */
public final class Form {
    public Vector fields = new Vector();

    /** Names, then values. */
    public String[][] getValues() {
        // Two parallel rows: values[0][i] is field i's name and values[1][i] its value. An empty
        // form gives two empty rows.
        String[][] values = new String[2][fields.size()];
        for (int i = 0; i < values[0].length; i++) {
            Object[] field = (Object[]) fields.elementAt(i);
            // Only the name and value are read, so hidden fields (two elements) and inputs (eight)
            // both fit.
            values[0][i] = (String) field[0];
            values[1][i] = (String) field[1];
        }
        return values;
    }
}
