package androidx.compose.ui.contentcapture;

/**
 * String helper of the generated toString methods: appends the last long field and the closing
 * text to the caller's builder.
 */
public final class a_2 {
    public static String j(long value, String suffix, StringBuilder builder) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }
}
