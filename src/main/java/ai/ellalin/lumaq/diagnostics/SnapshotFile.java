/*
 * Holds either a File or a String segment id in one Object field, with its event count and byte
 * size.
 */
package ai.ellalin.lumaq.diagnostics;

import java.io.File;

/** A snapshot file or segment id together with its size and event count. */
public final class SnapshotFile {
    public final Object file;
    public final int eventCount;
    public final long sizeBytes;

    /**
     * The argument order differs: size then count here, count then size for segment ids.
     */
    public SnapshotFile(File file, long sizeBytes, int eventCount) {
        this.file = file;
        this.eventCount = eventCount;
        this.sizeBytes = sizeBytes;
    }

    public SnapshotFile(String segmentId, int eventCount, long sizeBytes) {
        this.file = segmentId;
        this.eventCount = eventCount;
        this.sizeBytes = sizeBytes;
    }

    public void deleteFile() {
        File snapshotFile = (File) file;
        // Deletion errors are ignored.
        try {
            if (snapshotFile.exists()) {
                snapshotFile.delete();
            }
        } catch (Throwable ignored) {
        }
    }
}
