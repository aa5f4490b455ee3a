/*
 * Starts a builder holding two decimal ints and finishes it by appending a boolean and logging it
 * at info under the tag.
 */
package app.camera;

import app.util.Logger;

public final class LogStrings {
    /**
     * prefix, first, middle, second, suffix.
     */
    public static StringBuilder pairPrefix(int first, int second, String prefix, String middle, String suffix) {
        return new StringBuilder(prefix).append(first).append(middle).append(second).append(suffix);
    }

    public static void logFlag(StringBuilder builder, boolean flag, String tag) {
        Logger.info(tag, builder.append(flag).toString());
    }
}
