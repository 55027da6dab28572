/*
 * Parses a URL string, optionally against a base URL, into scheme, authority, user info, host,
 * port, path, query and fragment, and rebuilds it as text. The resolve methods join a link with a
 * base this way unless the link starts with one of the listed prefixes. Parsing runs in two steps:
 * the constructor trims the input, picks the scheme and copies parts of the base, then parse
 * splits off the query, authority and path and writes them back. Static helpers percent-encode and
 * decode text, split host from path, build query strings and choose a file name for a download.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class Url {
    public String scheme;
    public String host;
    private int port;
    private String pathAndQuery;
    private String query;
    public String authority;
    public String path;
    private String userInfo;
    private String fragment;
    /**
     * When true, parse percent-encodes the finished path, keeping the punctuation set that
     * encodeSafely allows.
     */
    private boolean escaped;
    // Prefixes of links that are returned as they are instead of being resolved against a base
    private static String[] schemePrefixes;
    
    static {
        Url.schemePrefixes = new String[] { "http://", "https://", "ext:", "tel:", "rtsp:", "javascript:", "mailto:", "wtai:", "sms:", "smsto:", "FLASHGET:", "thunder:", "ed2k:", "flashgetx:" };
    }
    
    public Url(final String str) {
        this(null, str);
    }
    
    public Url(final String spec, final boolean escaped) {
        this(null, spec, escaped);
    }
    
    private Url(final Url url, final String spec) {
        this(url, spec, false);
    }
    
    /**
     * Works on the span of spec between start and end, which the steps below narrow before handing
     * it to parse; url may be null, and then nothing is inherited.
     */
    private Url(final Url url, final String spec, final boolean escaped) {
        this.port = -1;
        this.escaped = escaped;
        int start = 0;
        String newScheme = null;
        boolean fragmentOnly = false;
        boolean inherited = false;
        int end;
        // Trims every character up to and including space from both ends, so control characters
        // are removed as well.
        for (end = spec.length(); end > 0 && spec.charAt(end - 1) <= ' '; --end) {}
        while (start < end && spec.charAt(start) <= ' ') {
            ++start;
        }
        // A leading "url:" is skipped regardless of case.
        if (spec.regionMatches(true, start, "url:", 0, 4)) {
            start += 4;
        }
        if (start < spec.length() && spec.charAt(start) == '#') {
            fragmentOnly = true;
        }
        char ch;
        String candidate;
        // The scheme is the text before the first ':' that comes before any '/', but only http,
        // https, wtai, sms and smsto are taken; for "mailto:x" newScheme stays null and start does
        // not move, so the whole text is treated as relative.
        for (int pos = start; !fragmentOnly && pos < end; ++pos) {
            ch = spec.charAt(pos);
            if (ch == '/') {
                break;
            }
            if (ch == ':') {
                candidate = spec.substring(start, pos).toLowerCase();
                if ("http".equals(candidate) || "wtai".equals(candidate) || "https".equals(candidate) || "sms".equals(candidate) || "smsto".equals(candidate)) {
                    newScheme = candidate;
                    start = pos + 1;
                }
                break;
            }
        }
        this.scheme = newScheme;
        // Take over the parts of the base URL when the new one has no scheme of its own or the base has an absolute path
        if (url != null && (newScheme == null || newScheme.equals(url.scheme))) {
            if ((url.path != null && url.path.startsWith("/")) || newScheme == null) {
                this.scheme = url.scheme;
                this.authority = url.authority;
                this.userInfo = url.userInfo;
                this.host = url.host;
                this.port = url.port;
                this.pathAndQuery = url.pathAndQuery;
                this.path = url.path;
                inherited = true;
            }
        }
        final int hashIndex;
        // The fragment is cut off here, before parse runs, so a '?' or '/' inside it is never read
        // as query or path.
        if ((hashIndex = spec.indexOf('#', start)) >= 0) {
            this.fragment = spec.substring(hashIndex + 1, end);
            end = hashIndex;
        }
        // An empty reference such as "" or "#f" against a base keeps the base query, and the base
        // fragment too unless a new one was given.
        if (inherited && start == end) {
            this.query = url.query;
            if (this.fragment == null) {
                this.fragment = url.fragment;
            }
        }
        // parse fills this object in place, starting from the inherited parts.
        this.parse(this, spec, start, end);
    }
    
    private static String encodeSafely(final String str) {
        String encodeChars;
        try {
            encodeChars = encodeChars(str, "/\\@#?%~!$^&*()_+-={}|[]:;,.");
        }
        catch (Exception ex) {
            encodeChars = str;
        }
        return encodeChars;
    }
    
    // Parses query, authority and path of spec between start and end into the given URL
    private void parse(final Url url, String spec, int start, int end) {
        // Starts from the values already on url, inherited or unset, and only overwrites what spec
        // supplies.
        String authority = url.authority;
        String userInfo = url.userInfo;
        String host = url.host;
        int port = url.port;
        String path = url.path;
        String query = url.query;
        final String fragment = url.fragment;
        boolean normalize = false;
        boolean queryOnly = false;
        if (start < end) {
            // The '?' is searched from the beginning of spec, not from start; queryOnly marks a
            // link that is nothing but a query.
            final int queryIndex = spec.indexOf('?');
            queryOnly = (queryIndex == start);
            if (queryIndex != -1 && queryIndex < end) {
                final String rawQuery = spec.substring(queryIndex + 1, end);
                String encodedQuery = rawQuery;
                if (!StringUtil.isEmpty(rawQuery)) {
                    final StringBuffer sb = new StringBuffer();
                    final String[] params = StringUtil.split(encodedQuery, "&");
                    // Each name and value around the first '=' is encoded with the extended safe
                    // set, while a parameter without '=' is kept as written; for example "a=b c"
                    // becomes "a=b+c".
                    for (int i = 0; i < params.length; ++i) {
                        final int eqIndex = params[i].indexOf('=');
                        if (eqIndex != -1) {
                            sb.append(encodeSafely(params[i].substring(0, eqIndex))).append('=').append(encodeSafely(params[i].substring(eqIndex + 1)));
                        }
                        else {
                            sb.append(params[i]);
                        }
                        if (i != params.length - 1) {
                            sb.append('&');
                        }
                    }
                    encodedQuery = sb.toString();
                }
                query = encodedQuery;
                if (end > queryIndex) {
                    end = queryIndex;
                }
                // Cutting spec at the '?' keeps the authority searches below from seeing the
                // query.
                spec = spec.substring(0, queryIndex);
            }
        }
        if (start <= end - 2 && spec.charAt(start) == '/' && spec.charAt(start + 1) == '/') {
            start += 2;
            int authorityEnd;
            // The authority ends at the first '/', else at the first '?', else at the end, so
            // "//h" gives authority "h"; it never runs past end into the fragment.
            if (((authorityEnd = spec.indexOf('/', start)) < 0 && (authorityEnd = spec.indexOf('?', start)) < 0) || authorityEnd > end) {
                authorityEnd = end;
            }
            // Text before '@' becomes userInfo and the rest the host; with no '@' userInfo is
            // cleared even if it was inherited.
            host = (authority = spec.substring(start, authorityEnd));
            final int atIndex = authority.indexOf('@');
            if (atIndex != -1) {
                userInfo = authority.substring(0, atIndex);
                host = authority.substring(atIndex + 1);
            }
            else {
                userInfo = null;
            }
            if (host != null) {
                // A colon with digits after it gives the port, as "h:8080" gives host "h" and port
                // 8080; "h:" leaves port -1 and still strips the colon, while a parsed port of 0
                // leaves the host untouched.
                final int colonIndex = host.indexOf(':');
                port = -1;
                if (colonIndex >= 0) {
                    if (host.length() > colonIndex + 1) {
                        port = StringUtil.parseInt(host.substring(colonIndex + 1));
                    }
                    if (port != 0) {
                        host = host.substring(0, colonIndex);
                    }
                }
            }
            else {
                host = "";
            }
            // Any negative port other than -1 is rejected with IllegalArgumentException.
            if (port < -1) {
                throw new IllegalArgumentException();
            }
            start = authorityEnd;
            // A new non-empty authority resets the path, so a following relative part is not
            // joined to the base path.
            if (authority != null && authority.length() > 0) {
                path = "";
            }
        }
        if (host == null) {
            host = "";
        }
        if (start < end) {
            // A path starting with '/' replaces the base path outright.
            if (spec.charAt(start) == '/') {
                path = spec.substring(start, end);
            }
            else if (path != null && path.length() > 0) {
                normalize = true;
                final int lastIndex = path.lastIndexOf('/');
                String separator = "";
                if (lastIndex == -1 && authority != null) {
                    separator = "/";
                }
                path = new StringBuffer().append(path.substring(0, lastIndex + 1)).append(separator).append(spec.substring(start, end)).toString();
            }
            else {
                // With no base path the link text becomes the path, with a '/' in front when there
                // is an authority.
                final String separator = authority != null ? "/" : "";
                path = new StringBuffer().append(separator).append(spec.substring(start, end)).toString();
            }
        }
        else if (queryOnly && path != null) {
            int lastIndex = path.lastIndexOf('/');
            if (lastIndex < 0) {
                lastIndex = 0;
            }
            path = new StringBuffer().append(path.substring(0, lastIndex)).append("/").toString();
        }
        if (path == null) {
            path = "";
        }
        if (normalize) {
            // Remove "." and ".." segments of a relative path joined to the base path
            int dotIndex;
            // Each "/./" shrinks to "/".
            while ((dotIndex = path.indexOf("/./")) >= 0) {
                path = new StringBuffer(path.substring(0, dotIndex)).append(path.substring(dotIndex + 2)).toString();
            }
        collapse:
            while (true) {
                // Each "/../" past the first character removes itself and the segment before it,
                // so "/a/b/../c" becomes "/a/c"; the scan restarts after every change.
                for (int parentIndex = 0; (parentIndex = path.indexOf("/../", parentIndex)) > 0; parentIndex += 3) {
                    final int segmentStart = path.lastIndexOf('/', parentIndex - 1);
                    if (segmentStart >= 0) {
                        path = new StringBuffer().append(path.substring(0, segmentStart)).append(path.substring(parentIndex + 3)).toString();
                        continue collapse;
                    }
                }
                int lastIndex;
                // A trailing "/.." drops the segment before it, as "/a/b/.." gives "/a/".
                while (path.endsWith("/..") && (lastIndex = path.lastIndexOf('/', path.indexOf("/..") - 1)) >= 0) {
                    path = path.substring(0, lastIndex + 1);
                }
                // A leading "./" is dropped and a trailing "/." is cut to "/".
                if (path.startsWith("./") && path.length() > 2) {
                    path = path.substring(2);
                }
                if (path.endsWith("/.")) {
                    path = path.substring(0, path.length() - 1);
                }
                break;
            }
        }
        // A path that still starts with "/../" loses that climb, so "/../x" becomes "/x".
        if (path.startsWith("/../")) {
            path = path.substring(3, path.length());
        }
        if (this.escaped && path != null) {
            path = encodeSafely(path);
        }
        String fullPath;
        if (query == null) {
            fullPath = path;
        }
        else {
            // pathAndQuery joins path and query with '?' and is left as the bare path when there
            // is no query.
            fullPath = new StringBuffer().append(path).append("?").append(query).toString();
        }
        url.host = host;
        url.port = port;
        url.pathAndQuery = fullPath;
        url.userInfo = userInfo;
        url.path = path;
        url.fragment = fragment;
        url.query = query;
        url.authority = authority;
    }
    
    public final String toFullString() {
        return buildString(this);
    }
    
    private static String buildString(final Url url) {
        int length;
        // The capacity counts one for ':' in every case, two for "//", one for '?' and one for
        // '#'; it only sizes the buffer.
        if (url.scheme == null) {
            length = 0;
        }
        else {
            length = url.scheme.length();
        }
        length += 1;
        if (url.authority != null && url.authority.length() > 0) {
            length += url.authority.length() + 2;
        }
        if (url.path != null) {
            length += url.path.length();
        }
        if (url.query != null) {
            length += url.query.length() + 1;
        }
        if (url.fragment != null) {
            length += url.fragment.length() + 1;
        }
        final StringBuffer sb = new StringBuffer(length);
        if (url.scheme != null) {
            sb.append(url.scheme);
            sb.append(":");
        }
        if (url.authority != null && url.authority.length() > 0) {
            sb.append("//");
            sb.append(url.authority);
        }
        if (url.path != null) {
            String slash;
            if (url.path.length() == 0) {
                slash = "/";
            }
            else {
                slash = url.path;
            }
            sb.append(slash);
        }
        if (url.query != null) {
            sb.append('?');
            sb.append(url.query);
        }
        if (url.fragment != null) {
            sb.append("#");
            sb.append(url.fragment);
        }
        return sb.toString();
    }
    
    /**
     * Reverses form encoding: '+' becomes a space, and each run of %XX escapes is gathered into
     * one byte array before turning into text, so multi-byte sequences decode as a whole; a null
     * charset uses the platform default.
     */
    public static final String decode(final String s, final String charset) throws UnsupportedEncodingException {
        boolean changed = false;
        final StringBuffer sb = new StringBuffer();
        final int length = s.length();
        int i = 0;
        while (i < length) {
            char ch = s.charAt(i);
            switch (ch) {
                case '%': {
                    try {
                        // A run starting at i can hold at most (length - i) / 3 escapes, which
                        // bounds the array.
                        final byte[] bytes = new byte[(length - i) / 3];
                        int count = 0;
                        while (i + 2 < length && ch == '%') {
                            bytes[count++] = (byte)Integer.parseInt(s.substring(i + 1, i + 3), 16);
                            i += 3;
                            if (i < length) {
                                ch = s.charAt(i);
                            }
                        }
                        // A '%' with fewer than two characters after it throws
                        // IllegalArgumentException; a non-hex pair throws the same type through
                        // the catch below.
                        if (i < length && ch == '%') {
                            throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
                        }
                        String decoded;
                        if (charset != null) {
                            decoded = new String(bytes, 0, count, charset);
                        }
                        else {
                            decoded = new String(bytes, 0, count);
                        }
                        sb.append(decoded);
                        changed = true;
                        continue;
                    }
                    catch (NumberFormatException ex) {
                        throw new IllegalArgumentException(new StringBuffer().append("URLDecoder: Illegal hex characters in escape (%) pattern - ").append(ex.getMessage()).toString());
                    }
                }
                case '+': {
                    sb.append(' ');
                    ++i;
                    changed = true;
                    continue;
                }
                default: {
                    sb.append(ch);
                    ++i;
                    continue;
                }
            }
        }
        // When nothing was decoded, the original string is returned as it is.
        if (changed) {
            return sb.toString();
        }
        return s;
    }
    
    /**
     * Keeps only letters, digits and . - _ * unescaped.
     */
    public static final String encode(final String s) {
        return encodeChars(s, null);
    }
    
    /**
     * Also keeps the listed URL punctuation, so "a b/c" gives "a+b/c".
     */
    public static final String encodeUrlSafe(final String s) {
        return encodeChars(s, "/\\@#?%~!$^&*()_+-={}|[]:;,.");
    }
    
    // Percent-encodes str; characters listed in allowed are kept as they are
    private static String encodeChars(final String str, final String allowed) {
        // Null or empty input gives "".
        if (StringUtil.isEmpty(str)) {
            return "";
        }
        String result = null;
        try {
            final StringBuffer sb = new StringBuffer();
            // Works on the bytes from StringUtil.toBytes, writing one escape per byte.
            final byte[] bytes = StringUtil.toBytes(str);
            for (int i = 0; i < bytes.length; ++i) {
                final byte b = bytes[i];
                // A space becomes '+' and a newline "%0A"; the other escapes below use lowercase
                // hex.
                if (b == 32) {
                    sb.append("+");
                }
                else if (b == 10) {
                    sb.append("%0A");
                }
                else if ((b >= 48 && b <= 57) || (b >= 65 && b <= 90) || (b >= 97 && b <= 122) || b == 46 || b == 45 || b == 95 || b == 42) {
                    sb.append((char)b);
                }
                else if (allowed != null && allowed.indexOf(b) != -1) {
                    sb.append((char)b);
                }
                else {
                    sb.append('%');
                    // Integer.toHexString of a negative byte gives eight digits, so only the last
                    // two are kept: byte 0xE4 prints as "ffffffe4" and is written "%e4"; values
                    // below 16 get a leading zero.
                    String hex = Integer.toHexString(b);
                    if (hex.length() < 2) {
                        sb.append('0');
                    }
                    else if (hex.length() > 2) {
                        hex = hex.substring(hex.length() - 2);
                    }
                    sb.append(hex);
                }
            }
            result = sb.toString();
        }
        catch (Throwable t) {
        }
        return result;
    }
    
    /**
     * Lowercases first, then checks for a host starting with "wap.", "m." or "3g." or a path
     * ending in ".wml" or ".xhtml".
     */
    public static final boolean isWapUrl(final String url) {
        final String[] parts = splitHostPath(url.toLowerCase());
        return (parts[0].startsWith("wap.") || parts[0].startsWith("m.") || parts[0].startsWith("3g.")) || parts[1] != null && (parts[1].endsWith(".wml") || parts[1].endsWith(".xhtml"));
    }
    
    /**
     * Matches "ext:" or "command/" anywhere in the string, not only at the start.
     */
    public static final boolean isCommandUrl(final String str) {
        return str.indexOf("ext:") != -1 || str.indexOf("command/") != -1;
    }
    
    /**
     * Same as buildDownloadInfoFull with empty resources, file name, name source and backreg.
     */
    public static String[] buildDownloadInfo(final String url, final String title) {
        return buildDownloadInfoFull(url, title, "", "", "", "");
    }
    
    /**
     * Returns url, title, resources, the chosen file name, the marker "down:lnk" and backreg, in
     * that order. The name comes from the first source that gives one: fileName, the name Settings
     * stores for nameSource, a "filename=" parameter, or else the last '/' segment without its
     * query.
     */
    public static String[] buildDownloadInfoFull(final String url, final String title, final String resources, final String fileName, final String nameSource, final String backreg) {
        if (StringUtil.isNotEmpty(fileName)) {
            return new String[] { url, title, resources, fileName, "down:lnk", backreg };
        }
        String storedName;
        if (StringUtil.isNotEmpty(nameSource) && StringUtil.isNotEmpty(storedName = Settings.getFileName(nameSource))) {
            return new String[] { url, title, resources, storedName, "down:lnk", backreg };
        }
        final String[] segments = StringUtil.tokenize(url, "/", false);
        final String defaultName = FileConn.defaultFileName();
        String lastSegment;
        // A URL that splits into a single segment gets the default name.
        if (segments.length == 1) {
            lastSegment = defaultName;
        }
        else {
            lastSegment = segments[segments.length - 1];
        }
        final String key = "filename=";
        String decoded;
        try {
            final int index = url.indexOf(key);
            // A "filename=" parameter anywhere in the URL is used up to the next '/' or '&',
            // decoded as UTF-8.
            if (index != -1) {
                String name = url.substring(index + key.length(), url.length());
                final int slashIndex = name.indexOf('/');
                if (slashIndex != -1) {
                    name = name.substring(0, slashIndex);
                }
                final int ampIndex = name.indexOf('&');
                if (ampIndex != -1) {
                    name = name.substring(0, ampIndex);
                }
                decoded = decode(name, "UTF-8");
            }
            else {
                // The query is cut only when '?' is not the segment's first character, and the
                // rest is decoded with the platform charset, so "f%20a.zip?x=1" gives "f a.zip".
                final int queryIndex = lastSegment.indexOf("?");
                if (queryIndex > 0) {
                    lastSegment = lastSegment.substring(0, queryIndex);
                }
                try {
                    decoded = decode(lastSegment, null);
                }
                catch (Exception ex) {
                    decoded = defaultName;
                }
            }
        }
        catch (Exception ex) {
            decoded = defaultName;
        }
        return new String[] { url, title, resources, decoded, "down:lnk", backreg };
    }
    
    /**
     * Encodes each name with the value at the same index in array2, which must be at least as
     * long, and joins the pairs as name=value separated by '&'; null or empty names give "".
     */
    public static final String joinParams(final String[] array, final String[] array2) {
        String result;
        if (array == null || array.length == 0) {
            result = "";
        }
        else {
            final StringBuffer sb = new StringBuffer();
            final int length = array.length;
            for (int i = 0; i < length; ++i) {
                sb.append(encodeChars(array[i], null));
                sb.append("=");
                sb.append(encodeChars(array2[i], null));
                sb.append("&");
            }
            // Removes the '&' added after the last pair.
            sb.deleteCharAt(sb.length() - 1);
            result = sb.toString();
        }
        return result;
    }
    
    public static final String[] splitHostPath(String s) {
        final int index = s.indexOf("://");
        if (index != -1 && index < 6) {
            s = s.substring(index + 3);
        }
        final int slashIndex = s.indexOf("/");
        String host;
        String path;
        if (slashIndex > 0) {
            host = s.substring(0, slashIndex);
            path = s.substring(slashIndex);
            if (path == null || path.length() == 0) {
                path = "/";
            }
        }
        else {
            final int queryIndex = s.indexOf("?");
            if (queryIndex > 0) {
                host = s.substring(0, queryIndex);
                path = s.substring(queryIndex);
            }
            else {
                host = s;
                path = "/";
            }
        }
        // A trailing ':' left by an empty port is removed from the host.
        if (host != null && host.endsWith(":")) {
            host = host.substring(0, host.length() - 1);
        }
        return new String[] { host, path };
    }
    
    /**
     * True for non-empty text starting with '/' or ':'.
     */
    public static boolean isRelativePath(final String path) {
        return StringUtil.isNotEmpty(path) && (path.startsWith("/") || path.startsWith(":"));
    }
    
    public static boolean isNotImage(final String s) {
        return !"img".equals(s);
    }
    
    public static final String resolveStripped(final Url base, final String prefix, final String link) {
        return stripPrefix(prefix, resolveUrl(base, link));
    }
    
    /**
     * A null prefix leaves value unchanged; value itself must not be null.
     */
    public static final String stripPrefix(final String prefix, String value) {
        if (prefix != null && value.startsWith(prefix)) {
            value = value.substring(prefix.length());
        }
        return value;
    }
    
    /**
     * Returns the original array when the text does not start with prefix; otherwise the bytes are
     * rebuilt from the shortened text.
     */
    public static final byte[] stripPrefixBytes(final String prefix, byte[] array) {
        final String text = StringUtil.fromBytes(array);
        if (text.startsWith(prefix)) {
            array = StringUtil.toBytes(text.substring(prefix.length()));
        }
        return array;
    }
    
    public static final String resolve(final String base, final String link) {
        return resolveUrl(new Url(base), link);
    }
    
    /**
     * Links that start with a listed prefix after trimming are returned unchanged; others are
     * parsed against url and rebuilt with buildString.
     */
    public static final String resolveUrl(final Url url, final String str) {
        String s;
        if (startsWithAny(str, schemePrefixes)) {
            s = str;
        }
        else {
            s = buildString(new Url(url, str));
        }
        return s;
    }
    
    /**
     * An empty link yields the base itself.
     */
    public static final String resolveRelativeUrl(final String base, final String link) {
        if (StringUtil.isEmpty(link)) {
            return base;
        }
        if (startsWithAny(link, schemePrefixes)) {
            return link;
        }
        return resolve(base, link);
    }
    
    private static boolean startsWithAny(final String s, final String[] array) {
        // Whitespace at either end of s is ignored when comparing with the prefixes.
        final String trim = s.trim();
        for (int i = 0; i < array.length; ++i) {
            if (StringUtil.startsWith(trim, array[i])) {
                return true;
            }
        }
        return false;
    }
}
