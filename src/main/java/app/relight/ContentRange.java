/*
 * Value pair of a start offset and a total, with equality over both fields and a matching
 * hashCode.
 */
package app.relight;

import app.camera.Strings;

public final class ContentRange {
    public final long start;
    public final long total;

    public ContentRange(long j, long j2) {
        this.start = j;
        this.total = j2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ContentRange)) {
            return false;
        }
        ContentRange contentRange = (ContentRange) obj;
        if (this.start != contentRange.start) {
            return false;
        }
        return this.total == contentRange.total;
    }

    public final int hashCode() {
        // Hash is 31 times the start hash plus the total hash, so swapping start and total usually
        // gives a different hash.
        return Long.hashCode(this.total) + (Long.hashCode(this.start) * 31);
    }

    public final String toString() {
        StringBuilder builder = Strings.builderOf(this.start, "ContentRange(start=", ", total=");
        return androidx.compose.ui.contentcapture.a_2.j(this.total, ")", builder);
    }
}
