/*
 * Stores seven mutable float fields for one hue bucket: lightness, chroma, sin, cos, hue, purity
 * and entropy. It gives them value equality, a hash and a labelled text form. Each of the three
 * methods reads all seven fields, so a new field has to be added to every one of them.
 */
package app.color;

import app.camera.Strings;
import app.camera.ValueHelpers;

public final class HueBucket {
    public float chroma;
    public float cos;
    public float entropy;
    public float hue;
    public float lightness;
    public float purity;
    public float sin;

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof HueBucket)) {
            return false;
        }
        HueBucket hueBucket = (HueBucket) obj;
        // Each field is compared with Float.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // and the first mismatch makes the whole check fail.
        if (Float.compare(this.lightness, hueBucket.lightness) != 0 || Float.compare(this.chroma, hueBucket.chroma) != 0 || Float.compare(this.sin, hueBucket.sin) != 0 || Float.compare(this.cos, hueBucket.cos) != 0 || Float.compare(this.hue, hueBucket.hue) != 0 || Float.compare(this.purity, hueBucket.purity) != 0 || Float.compare(this.entropy, hueBucket.entropy) != 0) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Lightness, multiplied by 31, seeds the hash. Chroma, sin, cos, hue and purity are then
        // folded in by nested calls, innermost first. Entropy's hash is added last, outside the
        // nesting.
        return Float.hashCode(this.entropy) + com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(this.purity, com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(this.hue, com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(this.cos, com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(this.sin, com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.c(this.chroma, Float.hashCode(this.lightness) * 31, 31), 31), 31), 31), 31);
    }

    public final String toString() {
        float lightness = this.lightness;
        float chroma = this.chroma;
        float sin = this.sin;
        float cos = this.cos;
        float hue = this.hue;
        float purity = this.purity;
        float entropy = this.entropy;
        // Label and value arguments are passed in output order, so the text reads l, c, sin, cos,
        // h, p, e and ends with a closing parenthesis.
        StringBuilder buildFloatPair = ValueHelpers.buildFloatPair("HueBucket(l=", lightness, ", c=", chroma, ", sin=");
        Strings.appendFloatPair(buildFloatPair, sin, ", cos=", cos, ", h=");
        Strings.appendFloatPair(buildFloatPair, hue, ", p=", purity, ", e=");
        return Strings.appendStringFloat(buildFloatPair, ")", entropy);
    }
}
