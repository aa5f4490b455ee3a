/*
 * Immutable value object describing a crop rectangle, an optional 90-degree counter-clockwise
 * rotation and a target size; RenderTask passes it unchanged to LanczosDeveloper.develop along
 * with the final texture. Equality, hashing and the string form all cover the same seven fields.
 */
package gpu.raw;

import app.camera.Strings;

import com.google.android.gms.internal.mlkit_vision_face_bundled.a_2;

import app.platform.ComposeNodeHelper;

public final class RawGpuOutputTransform {
    public final boolean rotateCounterClockwise90;

    public final int cropLeft;

    public final int cropTop;

    public final int cropWidth;

    public final int cropHeight;

    public final int targetWidth;

    public final int targetHeight;

    /**
     * The constructor takes the rotation flag third, after cropLeft and cropTop, unlike the field
     * order, so positional calls must follow this signature.
     */
    public RawGpuOutputTransform(int cropLeft, int cropTop, boolean rotateCounterClockwise90, int cropWidth, int cropHeight, int targetWidth, int targetHeight) {
        this.rotateCounterClockwise90 = rotateCounterClockwise90;
        this.cropLeft = cropLeft;
        this.cropTop = cropTop;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RawGpuOutputTransform)) {
            return false;
        }
        RawGpuOutputTransform rawGpuOutputTransform = (RawGpuOutputTransform) obj;
        // All seven fields must match, which agrees with hashCode folding in the same seven.
        return this.rotateCounterClockwise90 == rawGpuOutputTransform.rotateCounterClockwise90 && this.cropLeft == rawGpuOutputTransform.cropLeft && this.cropTop == rawGpuOutputTransform.cropTop && this.cropWidth == rawGpuOutputTransform.cropWidth && this.cropHeight == rawGpuOutputTransform.cropHeight && this.targetWidth == rawGpuOutputTransform.targetWidth && this.targetHeight == rawGpuOutputTransform.targetHeight;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Folds the fields in declaration order, starting from the rotation flag's hash times 31,
        // and adds targetHeight's hash last.
        return Integer.hashCode(this.targetHeight) + ComposeNodeHelper.combineHash(this.targetWidth, ComposeNodeHelper.combineHash(this.cropHeight, ComposeNodeHelper.combineHash(this.cropWidth, ComposeNodeHelper.combineHash(this.cropTop, ComposeNodeHelper.combineHash(this.cropLeft, Boolean.hashCode(this.rotateCounterClockwise90) * 31, 31), 31), 31), 31), 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("RawGpuOutputTransform(rotateCounterClockwise90=");
        sb.append(this.rotateCounterClockwise90);
        sb.append(", cropLeft=");
        sb.append(this.cropLeft);
        sb.append(", cropTop=");
        // The helpers receive the remaining labels and values in field order; the last call
        // supplies the closing parenthesis and targetHeight and returns the finished string.
        Strings.appendIntPair(sb, this.cropTop, ", cropWidth=", this.cropWidth, ", cropHeight=");
        Strings.appendIntPair(sb, this.cropHeight, ", targetWidth=", this.targetWidth, ", targetHeight=");
        return a_2.k(sb, ")", this.targetHeight);
    }
}
