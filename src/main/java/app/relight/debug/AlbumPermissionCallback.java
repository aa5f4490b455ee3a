package app.relight.debug;

/**
 * Told whether the photo access asked for on the settings screen was granted.
 */
public interface AlbumPermissionCallback {
    void onResult(boolean granted);
}
