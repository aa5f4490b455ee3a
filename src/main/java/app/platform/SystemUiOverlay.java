/*
 * Two system overlay kinds, top and bottom, each carrying a fixed label.
 */
package app.platform;

public enum SystemUiOverlay {
    TOP_OVERLAYS("SystemUiOverlay.top"),
    BOTTOM_OVERLAYS("SystemUiOverlay.bottom");

    public final String label;

    SystemUiOverlay(String label) {
        this.label = label;
    }
}
