/*
 * Assembles one log line across several static calls. The builder and with* methods start a new
 * StringBuilder. The append* methods extend a builder the caller passes in and return nothing. The
 * appendAndLog and log* methods append one last piece and hand the whole text to Logger.info under
 * the tag. Only those final methods write anything, so a line is lost if the caller stops after
 * the building steps.
 */
package app.camera;

import app.util.Logger;

/**
 * Builds and logs white balance info lines piece by piece.
 */
public final class LogMessages {
    public static StringBuilder builder(String prefix, String text, String suffix) {
        return new StringBuilder(prefix).append(text).append(suffix);
    }

    /**
     * prefix, text, middle, value, suffix.
     */
    public static StringBuilder withValue(int value, String prefix, String text, String middle, String suffix) {
        return new StringBuilder(prefix).append(text).append(middle).append(value).append(suffix);
    }

    /**
     * prefix, first, middle, second, suffix.
     */
    public static StringBuilder withTwoValues(int first, int second, String prefix, String middle, String suffix) {
        // Ints are appended in decimal, so withTwoValues(3, 4, "gains ", "/", ";") gives "gains
        // 3/4;".
        return new StringBuilder(prefix).append(first).append(middle).append(second).append(suffix);
    }

    public static void appendTextAndValue(StringBuilder builder, String text, String middle, int value, String suffix) {
        builder.append(text).append(middle).append(value).append(suffix);
    }

    public static void appendTwoValues(StringBuilder builder, int first, String middle, int second, String suffix) {
        builder.append(first).append(middle).append(second).append(suffix);
    }

    /**
     * The text is appended to the caller's builder itself, so reusing that builder afterwards
     * carries the logged line forward.
     */
    public static void appendAndLog(StringBuilder builder, String text, String tag) {
        Logger.info(tag, builder.append(text).toString());
    }

    public static void logWithFlag(StringBuilder builder, boolean flag, String tag) {
        Logger.info(tag, builder.append(flag).toString());
    }

    public static void logWithValue(StringBuilder builder, String tag, int value) {
        Logger.info(tag, builder.append(value).toString());
    }
}
