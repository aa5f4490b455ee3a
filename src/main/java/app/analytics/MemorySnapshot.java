/*
 * Value object pairing total and available memory in megabytes. Two snapshots are equal when both
 * numbers match.
 */
package app.analytics;

public final class MemorySnapshot {
    public final int totalMemoryMb;
    public final int availableMemoryMb;

    public MemorySnapshot(int totalMemoryMb, int availableMemoryMb) {
        this.totalMemoryMb = totalMemoryMb;
        this.availableMemoryMb = availableMemoryMb;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MemorySnapshot)) {
            return false;
        }
        MemorySnapshot memorySnapshot = (MemorySnapshot) other;
        return this.totalMemoryMb == memorySnapshot.totalMemoryMb && this.availableMemoryMb == memorySnapshot.availableMemoryMb;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so (4096, 1024) hashes to 4096 * 31 + 1024 =
        // 128000.
        return Integer.hashCode(this.totalMemoryMb) * 31 + Integer.hashCode(this.availableMemoryMb);
    }

    @Override
    public String toString() {
        return kotlin.collections.unsigned.a_2.o(this.totalMemoryMb, this.availableMemoryMb, "MemorySnapshot(totalMemoryMb=", ", availableMemoryMb=", ")");
    }
}
