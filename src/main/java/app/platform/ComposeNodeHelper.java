package app.platform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Small shared pieces of generated equals/hashCode/toString code and of GL buffer setup.
 */
public final class ComposeNodeHelper {
    private ComposeNodeHelper() {
    }

    /** A builder holding first then second. */
    public static StringBuilder builderOf(String first, String second) {
        StringBuilder builder = new StringBuilder();
        builder.append(first);
        builder.append(second);
        return builder;
    }

    /** One step of a 31-based hash: the value's hash is added to acc, then multiplied. */
    public static int combineHash(int value, int acc, int multiplier) {
        return (acc + Integer.hashCode(value)) * multiplier;
    }

    public static int combineHash(float value, int acc, int multiplier) {
        return (acc + Float.hashCode(value)) * multiplier;
    }

    public static int combineHash(double value, int acc, int multiplier) {
        return (acc + Double.hashCode(value)) * multiplier;
    }

    /** The same step for a long value, which comes last here. */
    public static int combineLong(int acc, int multiplier, long value) {
        return (acc + Long.hashCode(value)) * multiplier;
    }

    /** Appends label, value and the next label, as a generated toString does. */
    public static void appendLong(StringBuilder builder, String label, long value, String nextLabel) {
        builder.append(label);
        builder.append(value);
        builder.append(nextLabel);
    }

    public static String viewIdMessage(int id, String prefix, String suffix) {
        return prefix + id + suffix;
    }

    /** A float view of the buffer in native byte order, as GL expects. */
    public static FloatBuffer asNativeFloatBuffer(ByteBuffer buffer) {
        return buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static String formatShaderError(int type, String prefix, String middle, String log) {
        return prefix + type + middle + log;
    }
}
