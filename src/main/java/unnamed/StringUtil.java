/*
 * Static helpers used across the program: joining strings, UTF-8 conversion that falls back to the
 * platform encoding, date and size formatting, finding a field in a comma list, splitting, and
 * packing a font style and size into one int. No method keeps state: each works only from its
 * arguments and the CLDC and MIDP classes it calls.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/** String, number and font helpers on the CLDC API. */
public final class StringUtil {

    public static String concat(String a, String b) {
        return new StringBuffer().append(a).append(b).toString();
    }

    /** "yyyy-mm-dd hh:mm" in the phone's time zone; parts: bit 1 the date, bit 2 the time (-1 both). */
    public static String formatDate(int parts, long time) {
        // Calendar.getInstance uses the phone's default time zone, so the same time prints
        // differently on phones set to other zones.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        StringBuffer sb = new StringBuffer(16);
        // parts -1 has every bit set, so both blocks print; parts 2 alone gives just "hh:mm" with
        // no leading space, because the space is added only after a date.
        if (hasFlag(parts, 1)) {
            sb.append(c.get(Calendar.YEAR)).append('-');
            // Calendar.MONTH counts from 0, hence the +1: January prints as 01.
            appendTwoDigits(sb, c.get(Calendar.MONTH) + 1).append('-');
            appendTwoDigits(sb, c.get(Calendar.DAY_OF_MONTH));
        }
        if (hasFlag(parts, 2)) {
            if (sb.length() > 0) sb.append(' ');
            appendTwoDigits(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
            appendTwoDigits(sb, c.get(Calendar.MINUTE));
        }
        return sb.toString();
    }

    /**
     * Pads only single-digit values with one zero: 7 gives "07", 12 stays "12". Returns sb so
     * calls can be chained.
     */
    private static StringBuffer appendTwoDigits(StringBuffer sb, int n) {
        if (n < 10) sb.append('0');
        return sb.append(n);
    }

    /** "512B", "1.5KB", "2.0MB": one decimal above a kilobyte. */
    public static String formatSize(long size) {
        if (size < 1024) return new StringBuffer().append(size).append('B').toString();
        String unit = "KB";
        long scale = 1024;
        if (size >= 1024 * 1024) {
            unit = "MB";
            scale = 1024 * 1024;
        }
        // Works in whole tenths and then splits them: 1536 bytes gives 15360 / 1024 = 15, printed
        // "1.5KB". The fraction is truncated, not rounded, and MB is the largest unit, so 3 GiB
        // prints "3072.0MB".
        long tenths = size * 10 / scale;
        return new StringBuffer().append(tenths / 10).append('.').append(tenths % 10).append(unit).toString();
    }

    /**
     * The platform default encoding is used only if the runtime rejects the name UTF-8.
     */
    public static String fromBytes(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /**
     * Same choice as fromBytes: UTF-8 when the runtime knows it, else the default encoding.
     */
    public static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    public static char[] toChars(String s) {
        return s.toCharArray();
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    /** Index of token in a comma separated list (case and spaces ignored), searching from from; -1 if absent. */
    public static int indexOfToken(String list, String token, int from) {
        int start = from;
        // Compares one comma-separated field at a time, and the bound uses <= so an empty field
        // after a trailing comma is still compared. The index returned is where the field starts,
        // leading spaces included: for "a, b" and "b" it returns 2.
        while (start <= list.length()) {
            int end = list.indexOf(',', start);
            if (end < 0) end = list.length();
            if (list.substring(start, end).trim().equalsIgnoreCase(token)) return start;
            start = end + 1;
        }
        return -1;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static int lineHeight(Font font) {
        return font.getHeight();
    }

    /** A font of the given MIDP style and size, as one int. */
    public static int pack(int style, int size) {
        return (style << 8) | size;
    }

    /** The pixel height of a packed font. */
    public static int unpack(int font) {
        // Always uses the system face, since only style and size are kept in the packed int.
        return Font.getFont(Font.FACE_SYSTEM, font >> 8, font & 255).getHeight();
    }

    /** 0 when s is not a number. */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The parts of s between separators, empty parts kept. */
    public static String[] split(String s, String sep) {
        return tokenize(s, sep, true);
    }

    /**
     * Each part runs up to the next occurrence of sep. With keepEmpty true, "a,,b," split on ","
     * gives a, "", b and a trailing "". The last part is taken once indexOf fails, so a string
     * without sep gives one part.
     */
    public static String[] tokenize(String s, String sep, boolean keepEmpty) {
        Vector parts = new Vector();
        int start = 0;
        while (true) {
            int end = s.indexOf(sep, start);
            String part = s.substring(start, end < 0 ? s.length() : end);
            if (keepEmpty || part.length() > 0) parts.addElement(part);
            if (end < 0) break;
            start = end + sep.length();
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** Case-insensitive. */
    public static boolean startsWith(String s, String prefix) {
        // regionMatches returns false when prefix is longer than s, so no exception is thrown for
        // a long prefix.
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }
}
