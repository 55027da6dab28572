/*
 * Looks up screen texts by number: the bundled text resource is parsed on the first call to get,
 * and the table is kept for all later calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/** The texts of the screens, read once from the resource /strings.txt ("id=text" lines, UTF-8). */
public final class Strings {
    private static Hashtable texts = null;

    public static synchronized String get(int id) {
        // The table is kept even if loading stopped part way, so a failed load is not retried and
        // every id it lacks gives "".
        if (texts == null) texts = load();
        String text = (String) texts.get(new Integer(id));
        return text != null ? text : "";
    }

    private static Hashtable load() {
        Hashtable table = new Hashtable();
        try {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int len;
            while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
            in.close();
            // Lines are split only on "\n", so a "\r" before it stays at the end of the text.
            String[] lines = StringUtil.split(StringUtil.fromBytes(out.toByteArray()), "\n");
            for (int i = 0; i < lines.length; i++) {
                int eq = lines[i].indexOf('=');
                // eq > 0 skips lines with no "=" or with nothing before it; an id that is not a
                // number is stored under 0.
                if (eq > 0) table.put(new Integer(StringUtil.parseInt(lines[i].substring(0, eq))), lines[i].substring(eq + 1));
            }
        } catch (Exception e) {
        }
        return table;
    }
}
