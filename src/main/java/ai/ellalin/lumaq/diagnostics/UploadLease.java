package ai.ellalin.lumaq.diagnostics;

/** A diagnostics snapshot held for one upload; release deletes its file. */
public final class UploadLease {
    public final SnapshotFile snapshot;

    public UploadLease(SnapshotFile snapshot) {
        this.snapshot = snapshot;
    }

    public void release() {
        snapshot.deleteFile();
    }
}
