package app.camera;

/** Log-line builders; the same as Strings' under the names their callers use. */
public final class LogHelper {
    public static void logWithInt(StringBuilder builder, String tag, int value) {
        Strings.logAppendInt(builder, tag, value);
    }

    /** prefix + value + suffix, to be continued by the caller. */
    public static StringBuilder newBuilder(long value, String prefix, String suffix) {
        return Strings.buildLongString(value, prefix, suffix);
    }

    public static void appendFlags(StringBuilder builder, boolean flag, String separator, boolean flag2, String separator2) {
        Strings.appendBoolPair(builder, flag, separator, flag2, separator2);
    }

    /** Appends the flag and logs the line at info. */
    public static void appendFlagAndLog(StringBuilder builder, boolean flag, String tag) {
        Strings.logAppendBool(builder, flag, tag);
    }

    public static void logConcat(String prefix, String value, String tag) {
        Strings.logConcat(prefix, value, tag);
    }
}
