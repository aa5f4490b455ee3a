package app.render;

import kotlin.text.Regex;

public abstract class Sha256Patterns {
    public static final int initialValue;

    static {
        // Always 0 once the class has initialized.
        initialValue = 0;
        // The compiled pattern is not kept.
        new Regex("[0-9a-f]{64}");
    }
}
