/*
 * Checks StyleProperties, a pool that interns parsed style attributes as numbered records and
 * reads typed values, units and pixel sizes back from them. internStyle returns an id, and
 * getValue, getValueType and toPixels take that id plus a property index; in these tests index 0
 * holds color and index 12 holds width. The pool also round-trips through writeTo and readFrom.
 * Static helpers turn font-size declarations into pixel heights taken from the device fonts, which
 * is why the phone is started once before any test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class StylePropertiesTest {
    @BeforeClass
    public static void device() throws Exception {
        Phone.start();
    }

    private static int height(int style, int size) {
        return Font.getFont(Font.FACE_SYSTEM, style, size).getHeight();
    }

    @Test
    public void equalStylesShareAnId() {
        StyleProperties styles = new StyleProperties();
        // Spacing, a trailing semicolon and hex letter case do not matter: equal declarations get
        // the same id, while another color or a null gets a new one.
        int blue = styles.internStyle(new Attributes("background-color:#1874CD;"), 256);
        assertEquals(blue, styles.internStyle(new Attributes("background-color: #1874cd"), 256));
        assertTrue(blue != styles.internStyle(new Attributes("background-color:#63B8FF"), 256));
        assertTrue(blue != styles.internStyle(null, 256));
        // After clear, ids start again from 0.
        styles.clear();
        assertEquals(0, styles.internStyle(new Attributes("width:100%"), 256));
    }

    @Test
    public void readsValuesTheirUnitsAndPixels() {
        StyleProperties styles = new StyleProperties();
        int id = styles.internStyle(new Attributes("color:#102030;width:50%"), 256);
        assertEquals(0x102030, styles.getValue(id, 0));
        assertEquals(17, styles.getValueType(id, 0));
        assertEquals(50, styles.getValue(id, 12));
        assertEquals(1, styles.getValueType(id, 12));
        // 50% of the 176 passed as the reference length gives 88 pixels.
        assertEquals(88, styles.toPixels(id, 12, 176));
        // Index 7 was never declared yet reports type 19, and undeclared index 4 reads as -1.
        assertEquals(19, styles.getValueType(id, 7));
        assertEquals(-1, styles.getValue(id, 4));

        int px = styles.internStyle(new Attributes("width:-12px"), 512);
        assertEquals(-12, styles.getValue(px, 12));
        assertEquals(9, styles.getValueType(px, 12));
        // A negative pixel width comes back unchanged, while 12px interned with 512 as the second
        // argument converts to 24 pixels.
        assertEquals(-12, styles.toPixels(px, 12, 176));
        assertEquals(24, styles.toPixels(styles.internStyle(new Attributes("width:12px"), 512), 12, 176));

        // a record that ends before property 12 reads it from the default record
        int shortRecord = styles.internStyle(new Attributes("color:#000001"), 256);
        assertEquals(-1, styles.getValue(shortRecord, 12));
        assertEquals(16, styles.getValueType(shortRecord, 12));
        // Index 1 is rejected with IllegalArgumentException rather than read.
        try {
            styles.getValue(id, 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void writesAndReadsThePool() throws Exception {
        StyleProperties styles = new StyleProperties();
        styles.internStyle(new Attributes("color:#0000ff"), 256);
        int id = styles.internStyle(new Attributes("width:30px"), 256);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        styles.writeTo(new DataOutputStream(out));
        StyleProperties read = new StyleProperties();
        // A fresh pool read from the written bytes keeps ids and values, and interning an equal
        // declaration finds the existing id instead of adding one.
        read.readFrom(new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(30, read.getValue(id, 12));
        assertEquals(id, read.internStyle(new Attributes("width:30px"), 256));

        byte[] other = out.toByteArray();
        // Changing the fourth byte of the stream must make readFrom reject the whole stream.
        other[3]++;
        try {
            read.readFrom(new DataInputStream(new ByteArrayInputStream(other)));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void resolvesFontSizesByUnit() {
        int tiny = height(Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int normal = height(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int huge = height(Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // With no attributes, or no font-size among them, the parent size of 20 is returned
        // unchanged.
        assertEquals(20, StyleProperties.resolveFontSize(null, 20));
        assertEquals(20, StyleProperties.resolveFontSize(new Attributes("color:#000000"), 20));
        // em and a bare number both multiply the parent size, 1.5 × 20 = 30, and 50% halves it to
        // 10.
        assertEquals(30, StyleProperties.resolveFontSize(new Attributes("font-size:1.5em"), 20));
        assertEquals(30, StyleProperties.resolveFontSize(new Attributes("font-size:1.5"), 20));
        assertEquals(10, StyleProperties.resolveFontSize(new Attributes("font-size:50%"), 20));
        assertEquals(16, StyleProperties.resolveFontSize(new Attributes("font-size:16px"), 20));
        // Absolute units follow the CSS ratios: 12pt × 4/3 = 16, 1in = 96, and 1cm = 96 / 2.54 ≈
        // 37.8, cut down to 37.
        assertEquals(16, StyleProperties.resolveFontSize(new Attributes("font-size:12pt"), 20));
        assertEquals(96, StyleProperties.resolveFontSize(new Attributes("font-size:1in"), 20));
        assertEquals(37, StyleProperties.resolveFontSize(new Attributes("font-size:1cm"), 20));
        // Keywords map to the heights of the small, medium and large system fonts measured on this
        // device.
        assertEquals(tiny, StyleProperties.resolveFontSize(new Attributes("font-size:small"), 20));
        assertEquals(huge, StyleProperties.resolveFontSize(new Attributes("font-size:large"), 20));
        assertEquals(normal, StyleProperties.resolveFontSize(new Attributes("font-size:medium"), 20));
        // larger steps from the small font height up to the medium one but leaves a base of 20
        // unchanged; smaller steps down from large to medium.
        assertEquals(normal, StyleProperties.resolveFontSize(new Attributes("font-size:larger"), tiny));
        assertEquals(20, StyleProperties.resolveFontSize(new Attributes("font-size:larger"), 20));
        assertEquals(normal, StyleProperties.resolveFontSize(new Attributes("font-size:smaller"), huge));
        // ex is not converted: 2ex leaves the base of 20.
        assertEquals(20, StyleProperties.resolveFontSize(new Attributes("font-size:2ex"), 20));
    }

    @Test
    public void defaultSizesComeFromTheFonts() {
        // Arguments 0 to 4 step through plain then bold at small, medium and large, and -1 gives
        // bold large.
        assertEquals(height(Font.STYLE_PLAIN, Font.SIZE_SMALL), StyleProperties.getDefaultSize(0));
        assertEquals(height(Font.STYLE_BOLD, Font.SIZE_SMALL), StyleProperties.getDefaultSize(1));
        assertEquals(height(Font.STYLE_PLAIN, Font.SIZE_MEDIUM), StyleProperties.getDefaultSize(2));
        assertEquals(height(Font.STYLE_BOLD, Font.SIZE_MEDIUM), StyleProperties.getDefaultSize(3));
        assertEquals(height(Font.STYLE_PLAIN, Font.SIZE_LARGE), StyleProperties.getDefaultSize(4));
        assertEquals(height(Font.STYLE_BOLD, Font.SIZE_LARGE), StyleProperties.getDefaultSize(-1));
        // Neighbouring value types can fall into different categories, as 10 and 11 and as 25 and
        // 26 show.
        assertEquals(3, StyleProperties.getUnitCategory(10));
        assertEquals(1, StyleProperties.getUnitCategory(25));
        assertEquals(5, StyleProperties.getUnitCategory(26));
        assertEquals(0, StyleProperties.getUnitCategory(11));
    }
}
