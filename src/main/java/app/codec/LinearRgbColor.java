/*
 * Immutable colour value with three float channels.
 */
package app.codec;

import app.camera.Strings;
import app.camera.ValueHelpers;
import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2;

public final class LinearRgbColor {

    public final float blue;

    public final float green;

    public final float red;

    public LinearRgbColor(float f, float f2, float f3) {
        this.red = f;
        this.green = f2;
        this.blue = f3;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LinearRgbColor)) {
            return false;
        }
        LinearRgbColor linearRgbColor = (LinearRgbColor) obj;
        // Float.compare is used instead of ==, so NaN channels count as equal and 0.0 differs from
        // -0.0. This matches hashCode, which is built on Float.hashCode.
        if (Float.compare(this.red, linearRgbColor.red) != 0 || Float.compare(this.green, linearRgbColor.green) != 0 || Float.compare(this.blue, linearRgbColor.blue) != 0) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return Float.hashCode(this.blue) + a_2.c(this.green, Float.hashCode(this.red) * 31, 31);
    }

    public final String toString() {
        return Strings.appendStringFloat(ValueHelpers.buildFloatPair("LinearRgb(red=", this.red, ", green=", this.green, ", blue="), ")", this.blue);
    }
}
