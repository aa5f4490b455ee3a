/*
 * Turns an incoming URI string into a campaign ParsedRoute, or returns null. Only two entry forms
 * are accepted: https on the fixed app-link host, and the lumaq scheme with host op. parse runs a
 * fixed pipeline: raw text checks, java.net.URI parsing, rejection of user info, port, query and
 * fragment, selection of the source by scheme and host, path splitting, one pass of
 * percent-decoding on the id segment, and a final isValidId check. Each rejection returns null
 * rather than throwing.
 */
package activity;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Deep Link 入口解析器（纯 JVM，无 Android 依赖）。
 *
 * <p>识别 HTTPS App Link（{@code https://<host>/op/event/<id>}）与
 * 自定义 scheme（{@code lumaq://op/event/<id>}）两种入口；其它 URI 返回 {@code null}。
 * id 统一采用 ASCII {@code [a-z0-9][a-z0-9_-]{0,63}}，段不可为 {@code .}/{@code ..}、不含 {@code /} 或 {@code \\}。</p>
 */
public abstract class DeepLinkParser {
    /**
     * Ids start with a lowercase ASCII letter or digit, followed by up to 63 lowercase letters,
     * digits, underscores or hyphens, so lengths run from 1 to 64; summer_1 passes, while Summer
     * and _x fail.
     */
    public static final Pattern idPattern = Pattern.compile("^[a-z0-9][a-z0-9_-]{0,63}$");
    /**
     * Matches a percent sign not followed by two hex digits, as in %4 at the end of a string or
     * %zz; any match rejects the whole input before URI parsing.
     */
    public static final Pattern invalidEscapePattern = Pattern.compile("%(?![0-9A-Fa-f]{2})");

    /**
     * Returns false for null instead of throwing, so callers may pass an unchecked value.
     */
    public static boolean isValidId(String str) {
        return str != null && idPattern.matcher(str).matches();
    }

    /**
     * 解析一个 URI 字符串，返回典型的活动入口；无法识别或段非法时返回 {@code null}。
     */
    public static ParsedRoute parse(String str) {
        // str must be non-null. Surrounding whitespace and malformed escapes reject the input
        // outright, before any URI work.
        if (str.isEmpty() || !str.equals(str.trim()) || invalidEscapePattern.matcher(str).find()) {
            return null;
        }
        URI uri;
        try {
            // Syntax errors from the URI constructor map to a null result, like every other
            // rejection.
            uri = new URI(str);
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
        // Only scheme, host and path may be present; any user info, explicit port, query or
        // fragment rejects the link.
        if (uri.getRawUserInfo() != null || uri.getPort() != -1 || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            return null;
        }
        String scheme;
        // Scheme and host are lowercased with the root locale, so HTTPS or LUMAQ match
        // case-insensitively; a missing part becomes the empty string and falls to the reject
        // branch.
        if (uri.getScheme() == null) {
            scheme = "";
        } else {
            scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        }
        String host;
        if (uri.getHost() == null) {
            host = "";
        } else {
            host = uri.getHost().toLowerCase(Locale.ROOT);
        }
        RouteSource routeSource;
        // The two sources put op in different places: the app link carries it as the first path
        // segment, while the custom scheme carries it as the host.
        if ("https".equals(scheme) && "link.app.example".equals(host)) {
            routeSource = RouteSource.APP_LINK;
        } else if ("lumaq".equals(scheme) && "op".equals(host)) {
            routeSource = RouteSource.CUSTOM_SCHEME;
        } else {
            return null;
        }
        String rawPath = uri.getRawPath();
        String[] segments;
        // A path that is empty, only a slash, or ends in a slash yields no segments and is
        // rejected below. The -1 limit keeps empty segments, so a doubled slash leaves an empty
        // entry that fails the count or literal checks. Example: /op/event/summer_1 splits into
        // op, event, summer_1.
        if (rawPath != null && rawPath.length() > 1 && !rawPath.endsWith("/")) {
            segments = rawPath.substring(1).split("/", -1);
        } else {
            segments = new String[0];
        }
        String first;
        if (routeSource == RouteSource.APP_LINK) {
            // The app link must be exactly op/event/<id>; the id is still in raw percent-encoded
            // form at this point.
            if (segments.length != 3 || !"op".equals(segments[0]) || !"event".equals(segments[1])) {
                return null;
            }
            first = segments[2];
        } else {
            if (segments.length != 2 || !"event".equals(segments[0])) {
                return null;
            }
            first = segments[1];
        }
        // Decode once while rejecting malformed escapes.
        StringBuilder sb = new StringBuilder();
        String path = null;
        int pos = 0;
        // Labelled so that a bad escape inside the inner loop can leave both loops at once with
        // path still null, which gives a null result.
        decoding:
        while (true) {
            if (pos >= first.length()) {
                path = sb.toString();
                break;
            }
            char ch = first.charAt(pos);
            if (ch != '%') {
                sb.append(ch);
                pos++;
                continue;
            }
            // A run of consecutive escapes is collected as bytes and decoded together, so a
            // multi-byte UTF-8 sequence becomes one character; a%2Db decodes to a-b.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (pos < first.length() && first.charAt(pos) == '%') {
                // Each escape needs the percent sign plus two more characters; a truncated escape
                // or one that is not hex stops decoding.
                if (pos + 2 < first.length()) {
                    int start = pos + 1;
                    pos += 3;
                    try {
                        baos.write(Integer.parseInt(first.substring(start, pos), 16));
                        continue;
                    } catch (NumberFormatException e2) {
                    }
                }
                break decoding;
            }
            // Decoding happens only once: %252F yields the literal text %2F, which then fails
            // isValidId instead of turning into a slash.
            sb.append(new String(baos.toByteArray(), StandardCharsets.UTF_8));
        }
        // The decoded id must pass the dot-segment, slash and backslash checks as well as
        // isValidId; for example %2F decoding to a slash is rejected. Every accepted link becomes
        // a campaign target.
        if (path != null && !".".equals(path) && !"..".equals(path) && !path.contains("/") && !path.contains("\\") && isValidId(path)) {
            return new ParsedRoute(new RouteTarget("campaign", path), routeSource);
        }
        return null;
    }
}
