/*
 * Immutable record of six integers described by the doc above, with field-by-field equality,
 * hashing and a string form. The constructor stores values as given and does not check how the
 * scaled size, padding and output size relate.
 */
package app.relight;

/**
 * Resize metadata.
 *
 * @property scaledWidth Scaled image width before padding.
 * @property scaledHeight Scaled image height before padding.
 * @property padLeft Left padding that was added.
 * @property padTop Top padding that was added.
 * @property outputWidth Output image width.
 * @property outputHeight Output image height.
 */
public final class ResizeMeta {
    public final int scaledWidth;
    public final int scaledHeight;
    public final int padLeft;
    public final int padTop;
    public final int outputWidth;
    public final int outputHeight;

    public ResizeMeta(int scaledWidth, int scaledHeight, int padLeft, int padTop, int outputWidth, int outputHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        this.padLeft = padLeft;
        this.padTop = padTop;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResizeMeta)) return false;
        ResizeMeta that = (ResizeMeta) o;
        // All six fields must match; two values with equal output size but different padding are
        // not equal.
        return scaledWidth == that.scaledWidth
                && scaledHeight == that.scaledHeight
                && padLeft == that.padLeft
                && padTop == that.padTop
                && outputWidth == that.outputWidth
                && outputHeight == that.outputHeight;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31, matching the fields compared
        // in equals.
        int result = Integer.hashCode(scaledWidth);
        result = 31 * result + Integer.hashCode(scaledHeight);
        result = 31 * result + Integer.hashCode(padLeft);
        result = 31 * result + Integer.hashCode(padTop);
        result = 31 * result + Integer.hashCode(outputWidth);
        result = 31 * result + Integer.hashCode(outputHeight);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Builds ResizeMeta(scaledWidth=..., scaledHeight=..., padLeft=..., padTop=...,
        // outputWidth=..., outputHeight=...) in field order.
        sb.append("ResizeMeta(scaledWidth=").append(scaledWidth);
        sb.append(", scaledHeight=").append(scaledHeight);
        sb.append(", padLeft=").append(padLeft);
        sb.append(", padTop=").append(padTop);
        sb.append(", outputWidth=").append(outputWidth);
        sb.append(", outputHeight=").append(outputHeight);
        sb.append(")");
        return sb.toString();
    }
}
