/*
 * Immutable holder for a photo count and three byte totals, with equals, hashCode and toString
 * built from all four fields. Two instances are equal exactly when every field matches.
 */
package app.relight.debug;

import app.platform.ComposeNodeHelper;

public final class CacheBackupStats {
    public final int photoCount;
    public final long filmNegativeBytes;
    public final long appAlbumBytes;
    public final long temporaryBytes;

    /**
     * Parameter order differs from field order: the film-negative byte total comes first and the
     * photo count second, so positional callers must follow this signature.
     */
    public CacheBackupStats(long filmNegativeBytes, int photoCount, long appAlbumBytes, long temporaryBytes) {
        this.photoCount = photoCount;
        this.filmNegativeBytes = filmNegativeBytes;
        this.appAlbumBytes = appAlbumBytes;
        this.temporaryBytes = temporaryBytes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CacheBackupStats)) {
            return false;
        }
        CacheBackupStats cacheBackupStats = (CacheBackupStats) obj;
        return this.photoCount == cacheBackupStats.photoCount && this.filmNegativeBytes == cacheBackupStats.filmNegativeBytes && this.appAlbumBytes == cacheBackupStats.appAlbumBytes && this.temporaryBytes == cacheBackupStats.temporaryBytes;
    }

    @Override
    public final int hashCode() {
        // Uses the same four fields as equals, so equal objects hash alike. photoCount is folded
        // in first with multiplier 31, then the two middle longs through the helper, and
        // temporaryBytes is added last.
        return Long.hashCode(this.temporaryBytes) + ComposeNodeHelper.combineLong(ComposeNodeHelper.combineLong(Integer.hashCode(this.photoCount) * 31, 31, this.filmNegativeBytes), 31, this.appAlbumBytes);
    }

    @Override
    public final String toString() {
        // Text starts with the class name and lists each field label in declaration order. The
        // last two labels and values are handed to helpers together with the builder.
        StringBuilder sb = new StringBuilder("CacheBackupStats(photoCount=");
        sb.append(this.photoCount);
        sb.append(", filmNegativeBytes=");
        sb.append(this.filmNegativeBytes);
        ComposeNodeHelper.appendLong(sb, ", appAlbumBytes=", this.appAlbumBytes, ", temporaryBytes=");
        return androidx.compose.ui.contentcapture.a_2.j(this.temporaryBytes, ")", sb);
    }
}
