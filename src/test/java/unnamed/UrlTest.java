/*
 * Checks Url's parsing and rebuilding, link resolution, percent encoding, classification helpers
 * and the download descriptors built from a link. Most assertions compare finished strings,
 * resolving links against one base URL that has a path, a query and a fragment. namesDownloads
 * first puts a name into Settings.fileNames, because the descriptor builder returns that stored
 * name when given its key.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class UrlTest {
    private static final String BASE = "http://h/a/b/c.html?q=0#z";

    @Test
    public void parsesAndRebuilds() {
        Url url = new Url("http://user@host:8080/a/b.html?x=1#f");
        assertEquals("host", url.host);
        assertEquals("/a/b.html", url.path);
        assertEquals("http://user@host:8080/a/b.html?x=1#f", url.toFullString());
        // Surrounding spaces are trimmed and the scheme lower-cased while the host keeps its case;
        // a space in the path is kept, but spaces in the query become +.
        assertEquals("http://Host/p q?a+b=c+d&e#f", new Url(" HTTP://Host/p q?a b=c d&e#f ").toFullString());
        Url route = new Url("http://host#/a?b");
        assertEquals("host", route.host);
        // A fragment right after the host gets a / path put before it, and its ? stays inside the
        // fragment.
        assertEquals("http://host/#/a?b", route.toFullString());
    }

    @Test
    public void resolvesLinksAgainstABase() {
        assertEquals("http://h/a/d.html", Url.resolve(BASE, "../d.html"));
        assertEquals("http://h/a/b/e", Url.resolve(BASE, "./e"));
        assertEquals("http://h/a/f", Url.resolve(BASE, "d/../../f"));
        assertEquals("http://h/a/", Url.resolve(BASE, ".."));
        assertEquals("http://h/a/b/g/", Url.resolve(BASE, "g/."));
        // A query-only link drops c.html but keeps the base directory, while a fragment-only link
        // keeps both path and query.
        assertEquals("http://h/a/b/?q=1", Url.resolve(BASE, "?q=1"));
        assertEquals("http://h/a/b/c.html?q=0#frag", Url.resolve(BASE, "#frag"));
        assertEquals(BASE, Url.resolve(BASE, ""));
        // A scheme-relative link takes http from the base.
        assertEquals("http://other/x", Url.resolve(BASE, "//other/x"));
        assertEquals("http://h/root", Url.resolveUrl(new Url(BASE), "/root"));
        assertEquals("mailto:x@y", Url.resolve(BASE, "mailto:x@y"));
        assertEquals(BASE, Url.resolveRelativeUrl(BASE, ""));
        assertEquals("http://h/a/b/x.html", Url.resolveRelativeUrl(BASE, "x.html"));
        // Links with other schemes, even with a leading space or an upper-case name, come back
        // untouched.
        assertEquals(" tel:123", Url.resolveRelativeUrl(BASE, " tel:123"));
        assertEquals("FLASHGET:abc", Url.resolveRelativeUrl(BASE, "FLASHGET:abc"));
        assertEquals("/a/b/x.html", Url.resolveStripped(new Url(BASE), "http://h", "x.html"));
    }

    @Test
    public void encodesAndDecodes() throws Exception {
        // encode escapes /, ~ and the UTF-8 bytes of ü with lower-case hex but the newline as %0A;
        // encodeUrlSafe keeps / and ~.
        assertEquals("a+b%2f%c3%bc%7e%0A", Url.encode("a b/\u00fc~\n"));
        assertEquals("a+b/%c3%bc~", Url.encodeUrlSafe("a b/\u00fc~"));
        assertEquals("a b/\u00fc", Url.decode("a+b%2f%c3%bc", "UTF-8"));
        // Values are encoded, names and the = and & joints are not, and null arrays give an empty
        // string.
        assertEquals("a=1+2&b=%26", Url.joinParams(new String[] { "a", "b" }, new String[] { "1 2", "&" }));
        assertEquals("", Url.joinParams(null, null));
        assertEquals("", Url.encode(""));
    }

    @Test
    public void badEscapesAndPortsAreRejected() throws Exception {
        // Non-hex digits and an escape cut short both throw.
        for (String bad : new String[] { "%zz", "ab%4" }) {
            try {
                Url.decode(bad, "UTF-8");
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            new Url("http://h:-5/");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Only the negative port throws; a non-numeric port stays part of the host and an empty
        // one is dropped.
        assertEquals("h:abc", new Url("http://h:abc/x").host);
        assertEquals("h", new Url("http://h:/x").host);
    }

    @Test
    public void classifiesAndSplits() throws Exception {
        assertTrue(Url.isWapUrl("http://wap.x.com/"));
        assertTrue(Url.isWapUrl("http://x.com/a.WML"));
        assertFalse(Url.isWapUrl("http://x.com/a.html"));
        assertTrue(Url.isCommandUrl("ext:fls"));
        assertTrue(Url.isCommandUrl("http://x/command/1"));
        assertFalse(Url.isCommandUrl("http://x/"));
        // Without a path, a query follows the host as is and a bare host gets /.
        assertArrayEquals(new String[] { "h", "/p?q" }, Url.splitHostPath("http://h:/p?q"));
        assertArrayEquals(new String[] { "h", "?q" }, Url.splitHostPath("h?q"));
        assertArrayEquals(new String[] { "h", "/" }, Url.splitHostPath("h"));
        // isRelativePath is true for text starting with / or :, false for a plain name or null.
        assertTrue(Url.isRelativePath("/a") && Url.isRelativePath(":a"));
        assertFalse(Url.isRelativePath("a") || Url.isRelativePath(null));
        assertFalse(Url.isNotImage("img"));
        assertEquals("fls", Url.stripPrefix("ext:", "ext:fls"));
        assertEquals("x", Url.stripPrefix(null, "x"));
        assertEquals("\u00fc", new String(Url.stripPrefixBytes("ext:", "ext:\u00fc".getBytes("UTF-8")), "UTF-8"));
    }

    @Test
    public void namesDownloads() {
        Settings.fileNames.put("k", "stored.zip");
        // The name comes from the last path segment, percent-decoded and without the query.
        assertEquals("file a.zip", Url.buildDownloadInfo("http://h/d/file%20a.zip?x=1", "t")[3]);
        // A filename parameter is decoded as UTF-8 and ends at the next / or &.
        assertEquals("na\u00fcme.mp3", Url.buildDownloadInfoFull("http://h/get?filename=na%C3%BCme.mp3/x", "t", "r", "", "", "b")[3]);
        assertEquals("a.zip", Url.buildDownloadInfoFull("http://h/get?filename=a.zip&t=1", "t", "r", "", "", "b")[3]);
        // A given name wins over the stored one, and the fifth slot then becomes down:lnk.
        assertArrayEquals(new String[] { "http://h/x.zip", "t", "r", "given.zip", "down:lnk", "b" },
                Url.buildDownloadInfoFull("http://h/x.zip", "t", "r", "given.zip", "k", "b"));
        assertEquals("stored.zip", Url.buildDownloadInfoFull("http://h/x.zip", "t", "r", "", "k", "b")[3]);
        // With no name found, or an escape that cannot be decoded, the default file name is used
        // instead of an error.
        assertEquals(FileConn.defaultFileName(), Url.buildDownloadInfoFull("host", "t", "r", "", "none", "b")[3]);
        assertEquals(FileConn.defaultFileName(), Url.buildDownloadInfoFull("http://h/%zz", "t", "r", "", "", "b")[3]);
    }
}
