/*
 * Immutable wrapper for one percentage with value equality. The constructor does no range check,
 * so values outside 0 to 100 are kept as given.
 */
package app.relight;

/**
 * Download progress for the relight pipeline.
 *
 * @property percent Download completion percentage.
 */
public final class DownloadProgress {
    public final int percent;

    public DownloadProgress(int percent) {
        this.percent = percent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadProgress)) return false;
        DownloadProgress that = (DownloadProgress) o;
        // Two instances are equal exactly when their percents match.
        return percent == that.percent;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(percent);
    }

    @Override
    public String toString() {
        return "DownloadProgress(percent=" + this.percent + ')';
    }
}
