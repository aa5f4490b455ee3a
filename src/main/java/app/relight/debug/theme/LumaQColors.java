package app.relight.debug.theme;

import androidx.compose.ui.graphics.ColorKt;

/**
 * Packed Compose colours for Java readers: accent is the login pages' background, content their
 * text.
 */
public final class LumaQColors {
    public static final long accent = ColorKt.Color(0xFF121218L);
    public static final long content = ColorKt.Color(0xFFF2F2F2L);

    private LumaQColors() {
    }
}
