package app.settings;

/**
 * Capture settings waiting to be applied once the camera is ready for them: the capture key and
 * lowest session token they were made for, and the calibrated-snapshot flag the controller is
 * asked about before they apply. The camera screen also keeps one as the token of a running white
 * balance calibration.
 */
public final class SettingsEntry {
    public final String captureKey;
    public final int minToken;
    public final boolean snapshotId;

    public SettingsEntry(String captureKey, int minToken, boolean snapshotId) {
        this.captureKey = captureKey;
        this.minToken = minToken;
        this.snapshotId = snapshotId;
    }
}
