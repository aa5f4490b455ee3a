package app.camera;

import app.util.Logger;

/**
 * Builds and logs the controller's info lines piece by piece. The log* methods append the last
 * value and write the whole builder at info level under the tag.
 */
public final class LogText {
    /**
     * Booleans are written as "true" or "false" by StringBuilder.append(boolean).
     */
    public static void appendBooleanPair(StringBuilder builder, boolean first, String middle, boolean second, String suffix) {
        builder.append(first).append(middle).append(second).append(suffix);
    }

    public static void appendBooleans(StringBuilder builder, boolean first, String middle, boolean second, String suffix) {
        builder.append(first).append(middle).append(second).append(suffix);
    }

    public static void appendFlags(StringBuilder builder, boolean first, String middle, boolean second, String suffix) {
        builder.append(first).append(middle).append(second).append(suffix);
    }

    /**
     * For example, appendIntPair(b, 640, "x", 480, ")") adds "640x480)" to b.
     */
    public static void appendIntPair(StringBuilder builder, int first, String middle, int second, String suffix) {
        builder.append(first).append(middle).append(second).append(suffix);
    }

    public static void appendParts(StringBuilder builder, String first, String middle, String second, String suffix) {
        builder.append(first).append(middle).append(second).append(suffix);
    }

    public static void logBoolean(StringBuilder builder, boolean value, String tag) {
        Logger.info(tag, builder.append(value).toString());
    }

    public static void logWithBoolean(StringBuilder builder, boolean value, String tag) {
        Logger.info(tag, builder.append(value).toString());
    }

    public static void logString(StringBuilder builder, String value, String tag) {
        Logger.info(tag, builder.append(value).toString());
    }

    public static void logWithString(StringBuilder builder, String value, String tag) {
        Logger.info(tag, builder.append(value).toString());
    }

    /**
     * The tag comes before the value here, whereas logBoolean and logString take the tag last.
     */
    public static void logInt(StringBuilder builder, String tag, int value) {
        Logger.info(tag, builder.append(value).toString());
    }

    public static void logWithInt(StringBuilder builder, String tag, int value) {
        Logger.info(tag, builder.append(value).toString());
    }

    /**
     * Plain + concatenation, so a null left or right shows up in the log as the text "null".
     */
    public static void logConcat(String left, String right, String tag) {
        Logger.info(tag, left + right);
    }

    /**
     * prefix, value, suffix.
     */
    public static StringBuilder startWithInt(int value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder withInt(int value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    /**
     * prefix, text, middle, then the value last.
     */
    public static StringBuilder startWithLong(long value, String prefix, String text, String middle) {
        // Unlike startWithInt, the long goes last with nothing after it, so the caller appends any
        // suffix.
        return new StringBuilder(prefix).append(text).append(middle).append(value);
    }
}
