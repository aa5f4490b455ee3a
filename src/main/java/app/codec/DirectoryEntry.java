/*
 * Immutable record of one directory entry: its tag, type code, value count, and the offset and
 * length of its data in the buffer. equals, hashCode and toString all use the five fields, and
 * ByteUtils.reverseRows reads count, type and dataOffset from it.
 */
package app.codec;

import app.camera.Strings;
import app.platform.ComposeNodeHelper;

public final class DirectoryEntry {
    public final long count;
    public final int dataLength;
    public final int dataOffset;
    public final int tag;
    public final int type;

    /**
     * Arguments come in the order tag, type, count, dataOffset, dataLength.
     */
    public DirectoryEntry(int i, int i2, long j, int i3, int i4) {
        this.tag = i;
        this.type = i2;
        this.count = j;
        this.dataOffset = i3;
        this.dataLength = i4;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DirectoryEntry)) {
            return false;
        }
        DirectoryEntry directoryEntry = (DirectoryEntry) obj;
        return this.tag == directoryEntry.tag && this.type == directoryEntry.type && this.count == directoryEntry.count && this.dataOffset == directoryEntry.dataOffset && this.dataLength == directoryEntry.dataLength;
    }

    public final int hashCode() {
        // Folds all five fields in with a multiplier of 31, so entries that are equal by equals
        // share a hash.
        return Integer.hashCode(this.dataLength) + ComposeNodeHelper.combineHash(this.dataOffset, ComposeNodeHelper.combineLong(ComposeNodeHelper.combineHash(this.type, Integer.hashCode(this.tag) * 31, 31), 31, this.count), 31);
    }

    public final String toString() {
        StringBuilder builder = Strings.buildIntPair(this.tag, this.type, "Entry(tag=", ", type=", ", count=");
        builder.append(this.count);
        builder.append(", dataOffset=");
        builder.append(this.dataOffset);
        builder.append(", dataLength=");
        builder.append(this.dataLength);
        builder.append(")");
        return builder.toString();
    }
}
