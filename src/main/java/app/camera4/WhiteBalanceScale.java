/*
 * Immutable per-channel red, green and blue gain values compared by value; NEUTRAL leaves all
 * three channels at 1.0.
 */
package app.camera4;

import app.camera.Strings;
import app.camera.ValueHelpers;

public final class WhiteBalanceScale {
    public static final WhiteBalanceScale NEUTRAL = new WhiteBalanceScale(1.0f, 1.0f, 1.0f);
    public final float blue;
    public final float green;
    public final float red;

    public WhiteBalanceScale(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WhiteBalanceScale)) {
            return false;
        }
        WhiteBalanceScale whiteBalanceScale = (WhiteBalanceScale) obj;
        // Float.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches
        // Float.hashCode, so equal scales hash alike.
        if (Float.compare(this.red, whiteBalanceScale.red) != 0) {
            return false;
        }
        if (Float.compare(this.green, whiteBalanceScale.green) != 0) {
            return false;
        }
        if (Float.compare(this.blue, whiteBalanceScale.blue) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Red's hash times 31 seeds the combined value, and blue's hash is added last.
        int hash = Float.hashCode(this.red) * 31;
        int combined = com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(this.green, hash, 31);
        return Float.hashCode(this.blue) + combined;
    }

    @Override
    public final String toString() {
        // Yields ManualWhiteBalanceScale(red=..., green=..., blue=...) with the three float values
        // filled in.
        return Strings.appendStringFloat(ValueHelpers.buildFloatPair("ManualWhiteBalanceScale(red=", this.red, ", green=", this.green, ", blue="), ")", this.blue);
    }
}
