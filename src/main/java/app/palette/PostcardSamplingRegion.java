/*
 * Describes a vertical slice of a postcard as top and bottom fractions between 0 and 1, built
 * directly or from pixel bounds, and maps that slice onto an index range for a given size.
 */
package app.palette;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class PostcardSamplingRegion {
    public final float bottomFraction;
    public final float topFraction;

    /**
     * Rejects NaN and infinite values, then requires 0 <= top < bottom <= 1; both fields are set
     * before the checks, but a failed check throws out of construction.
     */
    public PostcardSamplingRegion(float top, float bottom) {
        this.topFraction = top;
        this.bottomFraction = bottom;
        if (!(Math.abs(top) <= Float.MAX_VALUE) || !(Math.abs(bottom) <= Float.MAX_VALUE)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        if (!(top >= 0.0f) || !(bottom <= 1.0f) || !(top < bottom)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
    }

    public static final PostcardSamplingRegion fromBounds(float top, float bottom, float offset, float length) {
        if (!(length > 0.0f) || !(Math.abs(length) <= Float.MAX_VALUE)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        // For example, top 150, bottom 450, offset 100 and length 500 give 0.1 and 0.7; clamping
        // can make both ends equal, such as bounds wholly past the length, and then the
        // constructor throws.
        return new PostcardSamplingRegion(RangesKt.coerceIn((top - offset) / length, 0.0f, 1.0f), RangesKt.coerceIn((bottom - offset) / length, 0.0f, 1.0f));
    }

    public final IntRange toIndexRange(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        double top = this.topFraction;
        double total = size;
        int start = RangesKt.coerceIn((int) Math.floor(top * total), 0, size - 1);
        // For example, size 10 with fractions 0.1 and 0.7 gives start 1 and end 7, which is
        // indices 1 to 6; the end is kept at least start + 1, so the range is never empty.
        return RangesKt.until(start, RangesKt.coerceIn((int) Math.ceil(this.bottomFraction * total), start + 1, size));
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PostcardSamplingRegion)) {
            return false;
        }
        PostcardSamplingRegion postcardSamplingRegion = (PostcardSamplingRegion) obj;
        if (Float.compare(this.topFraction, postcardSamplingRegion.topFraction) != 0 || Float.compare(this.bottomFraction, postcardSamplingRegion.bottomFraction) != 0) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return Float.hashCode(this.bottomFraction) + (Float.hashCode(this.topFraction) * 31);
    }

    public final String toString() {
        return "PostcardSamplingRegion(topFraction=" + this.topFraction + ", bottomFraction=" + this.bottomFraction + ")";
    }
}
