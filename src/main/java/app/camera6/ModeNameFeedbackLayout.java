/*
 * Immutable value holding a centre point and a maximum text width in pixels, compared by value so
 * two layouts with the same three fields are equal.
 */
package app.camera6;

import app.camera.ValueHelpers;

import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2;

public final class ModeNameFeedbackLayout {
    public final float centerX;
    public final float centerY;
    public final int maxTextWidthPx;

    public ModeNameFeedbackLayout(float centerX, float centerY, int maxTextWidthPx) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.maxTextWidthPx = maxTextWidthPx;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ModeNameFeedbackLayout)) {
            return false;
        }
        ModeNameFeedbackLayout layout = (ModeNameFeedbackLayout) other;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike the ==
        // operator.
        if (Float.compare(this.centerX, layout.centerX) != 0) {
            return false;
        }
        return Float.compare(this.centerY, layout.centerY) == 0 && this.maxTextWidthPx == layout.maxTextWidthPx;
    }

    public final int hashCode() {
        // Feeds all three fields that equals compares into the hash, starting from the hash of
        // centerX times 31.
        return Integer.hashCode(this.maxTextWidthPx) + a_2.c(this.centerY, Float.hashCode(this.centerX) * 31, 31);
    }

    public final String toString() {
        return a_2.k(ValueHelpers.buildFloatPair("CameraModeNameFeedbackLayout(centerX=", this.centerX, ", centerY=", this.centerY, ", maxTextWidthPx="), ")", this.maxTextWidthPx);
    }
}
