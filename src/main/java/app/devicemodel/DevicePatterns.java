/*
 * Holds precompiled, case-insensitive regular expressions that match the marketing names of a few
 * phone model lines, including numbered series and Ultra editions.
 */
package app.devicemodel;

import java.util.regex.Pattern;

public abstract class DevicePatterns {
    public static final Pattern oppoFindXUltraPattern;
    public static final Pattern vivoS50Pattern;
    public static final Pattern vivoXUltraPattern;
    public static final Pattern xiaomi15Pattern;
    public static final Pattern xiaomiNumberedPattern;

    static {
        // Flag 66 is CASE_INSENSITIVE (2) plus UNICODE_CASE (64), so letter case never matters.
        // The optional tail accepts extra words after whitespace.
        oppoFindXUltraPattern = Pattern.compile("^OPPO\\s+Find\\s+X[0-9]+\\s+Ultra(?:\\s+.+)?$", 66);
        Pattern.compile("^OPPO\\s+Find\\s+X[0-9]+(?:\\s+(?!Ultra(?:\\s|$)).+)?$", 66);
        vivoS50Pattern = Pattern.compile("^vivo\\s+S50(?:\\s+.+)?$", 66);
        vivoXUltraPattern = Pattern.compile("^vivo\\s+X[0-9]+\\s+Ultra(?:\\s+.+)?$", 66);
        Pattern.compile("^vivo\\s+X[0-9]+(?:\\s+(?!Ultra(?:\\s|$)).+)?$", 66);
        xiaomiNumberedPattern = Pattern.compile("^Xiaomi\\s+[0-9]+(?:\\s+.+)?$", 66);
        // This pattern has no optional tail, so it matches only the bare name followed by 15. The
        // numbered pattern above also accepts trailing words.
        xiaomi15Pattern = Pattern.compile("^Xiaomi\\s+15$", 66);
        Pattern.compile("^Redmi\\s+Turbo\\s+[0-9]+(?:\\s+.+)?$", 66);
    }
}
